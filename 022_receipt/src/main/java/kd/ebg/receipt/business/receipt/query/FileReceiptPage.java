/*
 * Serves one page of locally stored receipt details for a query. doBiz finds the download tasks
 * for the bank version, customer ID and date range, then asks the repository for one id-sorted
 * page of their details for the account. It drops repeated detail numbers within that page, keeps
 * the successfully uploaded ones and turns each into a ReceiptInfo. The response carries the page
 * number, size, total and last-page flag. getFirstPageTag, getNextPageTag and isLastPage work
 * separately from doBiz, on numeric string page tags and a JSON reply.
 */
package kd.ebg.receipt.business.receipt.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.model.data.Page;
import kd.ebg.egf.common.model.data.PageRequest;
import kd.ebg.egf.common.model.data.Sort;
import kd.ebg.receipt.business.receipt.bank.ReceiptInfo;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class FileReceiptPage implements IReceiptPage {

    private DownloadListDetailRepository downloadListDetailRepository;
    private DownloadTaskService downloadTaskService;

    public String getFirstPageTag() {
        return "1";
    }

    public String getNextPageTag(String rspStr, String pageTag) {
        // The tag must be a decimal integer, since parseInt throws on anything else. Example: tag
        // "1" gives "2".
        Integer page = Integer.parseInt(pageTag); // 暂定页码分页，若是后续返回分页的标记，则使用返回值替换
        page += 1;
        return page + "";
    }

    public boolean isLastPage(String rspStr, String pageTag) {
        TypeReference<Result<ReceiptResultPage>> typeReference = new TypeReference<Result<ReceiptResultPage>>() {
        };
        Result<ReceiptResultPage> resultSet = JSON.parseObject(rspStr, typeReference);
        // Any code other than the exact lowercase success ends paging. Only a successful reply
        // defers to the data's own last-page flag.
        if (!"success".equals(resultSet.getCode())) { // 结果说明获取失败 不用继续获取
            return true;
        }
        return resultSet.getData().isLastPage();
    }

    public ReceiptResponseEB doBiz(ReceiptRequest request) {
        downloadListDetailRepository = SpringContextUtil.getBean(DownloadListDetailRepository.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        ReceiptResponseEB responseEB = new ReceiptResponseEB();

        //请求报文参数
        String accNo = request.getAccNo();
        String bankVersionID = request.getHeader().getBankVersionID();
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        String customID = EBContext.getContext().getCustomID();
        List<DownloadListDetail> details = new ArrayList<>(16);
        int page = request.getPageNum();
        // Page numbers are one-based here: zero or a negative number becomes 1, and a non-positive
        // page size becomes 1000.
        if (page <= 0) {
            page = 1;
        }
        int pageSize = request.getPageSize();
        if (pageSize <= 0) {
            pageSize = 1000;
        }

        // Tasks arrive ordered by file number descending; only their ids and transaction dates are
        // kept.
        List<DownloadListTask> downloadListTasks = downloadTaskService.findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(bankVersionID, customID,
                startDate, endDate);
        Map<Long, LocalDate> transDateMap = Maps.newHashMapWithExpectedSize(8);
        List<Long> refIDs = new ArrayList<>(16);
        for (DownloadListTask info : downloadListTasks) {
            ReceiptResult result = new ReceiptResult();
            result.setCompleteFlas(1);
            result.setTransDate(info.getTransDate());
            result.setRefID(info.getId());
            refIDs.add(info.getId());
            // Maps task id to transaction date for the file receipts built below; each detail's
            // refid is one of these ids.
            transDateMap.put(info.getId(), info.getTransDate());
        }
        // Ascending id gives the pages a fixed order.
        Sort sort = Sort.by(new Sort.Order(Sort.Direction.ASC, "id"));
        // The page index is zero-based, so one is subtracted: page 1 maps to index 0 and page 3 to
        // index 2.
        PageRequest pageRequest = PageRequest.of(page - 1, pageSize, sort);
        Page<DownloadListDetail> detailPage = downloadListDetailRepository.findByRefidInAndAccNoPage(refIDs, accNo, pageRequest);
        List<DownloadListDetail> detailList = new ArrayList<>(16);
        if (detailPage.getContent()!=null){
            details.addAll(detailPage.getContent());
        }
        // The total and last-page flag describe the repository page before dedupe and the upload
        // filter, so the total may exceed the receipts actually returned across all pages.
        long totalElements = detailPage.getTotalElements();
        detailPage.getTotalPages();
        boolean lastPage = detailPage.isLast();
        for (DownloadListDetail detail : details) {
            detailList.add(detail);
        }
        List<DownloadListDetail> newDetailList = new ArrayList<>(16);
        // 新集合重置，详情List去重
        newDetailList.addAll(detailList);
        detailList.clear();
        // Dedupe works within this page only, so the same detail number on two pages appears in
        // both.
        detailList.addAll(removeRepeat(newDetailList));
        List<ReceiptInfo> bankReceiptInfos = new ArrayList<>(16);
        boolean isFileReceipt = RequestContextUtils.receiptFormatIsFile();
        if (Objects.nonNull(newDetailList)) {
            for (DownloadListDetail detail : detailList) {
                // Details not uploaded successfully are skipped here, but they still count in the
                // total and take up their slot in the page.
                if (detail.getUploadFlag() != UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                    continue;
                }
                ReceiptInfo info = new ReceiptInfo();
                if (isFileReceipt) {
                    info.setReceiptNo(detail.getDetailNo());
                    info.setFilePath(detail.getBankFilePath());
                    // The date is taken from the owning task and written as eight digits without
                    // separators.
                    info.setTransDate(transDateMap.get(detail.getRefid()).format(DateTimeFormatter.BASIC_ISO_DATE));
                    info.setAccNo(request.getAccNo());
                    info.setAccName(EBContext.getContext().getBankAcnt().getAccName());
                    info.setBankName(EBContext.getContext().getBankAcnt().getBankName());
                    info.setExplanation(ResManager.loadKDString("文件类的回单，请查阅回单文件内容。", "FileReceiptPage_0", "ebg-receipt-business"));
                    // The detail's bank name replaces the account's one set just above.
                    info.setBankName(detail.getBankName());

                    info.setOppAccNo(detail.getOppAccNo());
                    info.setOppAccName(detail.getOppAccName());
                    info.setDebitAmount(detail.getDebitAmount());
                    info.setCreditAmount(detail.getCreditAmount());
                    info.setCurrency(detail.getCurrency());
                    info.setUseCn(detail.getUseCN());
                    String uploadFileName = detail.getUploadFileName();
                    if (!EBGStringUtils.isEmpty(uploadFileName)) {
                        info.setUploadFileName(uploadFileName);
                    }
                    info.setUploadFlag(detail.getUploadFlag());
                } else {
                    // For the non-file format, the receipt is rebuilt entirely from the detail's
                    // OFD JSON.
                    info = JSONObject.parseObject(detail.getOfdJson(), ReceiptInfo.class);
                }
                bankReceiptInfos.add(info);
            }
        }
        responseEB.setReceiptInfos(bankReceiptInfos);
        responseEB.setTcpUrl("");
        responseEB.setFileServerUrl("");
        responseEB.setUserName("");
        // Unlike the file flag, the complete flag is always 1 on this path.
        if (isFileReceipt) {
            responseEB.setFileFlag(1);
        } else {
            responseEB.setFileFlag(0);
        }
        responseEB.setCompleteFlag(1);
        responseEB.setUserName("");
        // 分页信息返回
        responseEB.setPageNum(page);
        responseEB.setPageSize(pageSize);
        responseEB.setTotalCount(totalElements);
        responseEB.setLastPage(lastPage);
        return responseEB;
    }

    /**
     * 按明细号去重，保留首次出现的明细
     *
     * @param receiptDetails
     * @return
     */
    public List<DownloadListDetail> removeRepeat(List<DownloadListDetail> receiptDetails) {
        List<DownloadListDetail> newReceiptDatails = new ArrayList<>(16);
        newReceiptDatails.addAll(receiptDetails);
        List<String> detailNoList = new ArrayList<>(16);
        for (DownloadListDetail receiptDetail : receiptDetails) {
            // Detail numbers are matched with equals against a list, so two null numbers also
            // count as repeats. Removals act on the copy, which leaves the input list unchanged.
            if (detailNoList.contains(receiptDetail.getDetailNo())) {
                newReceiptDatails.remove(receiptDetail);
            } else {
                detailNoList.add(receiptDetail.getDetailNo());
            }
        }
        return newReceiptDatails;
    }
}
