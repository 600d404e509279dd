/*
 * Answers a receipt query from receipt details already stored locally. doBiz finds the download
 * tasks for the request's bank version, the context's customer ID and the date range. It loads
 * their details for the requested account, drops repeated detail numbers and keeps only
 * successfully uploaded ones. Each kept detail becomes a ReceiptInfo: file-format receipts are
 * built field by field, and other formats are parsed from the detail's OFD JSON. Paged requests
 * are handed to FileReceiptPage instead.
 */
package kd.ebg.receipt.business.receipt.query;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.model.data.Sort;
import kd.ebg.receipt.business.receipt.atom.IReceipt;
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
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class FileReceiptImpl implements IReceipt {

    private DownloadListDetailRepository downloadListDetailRepository;
    private DownloadTaskService downloadTaskService;

    @Override
    public boolean needLock() {
        return false;
    }

    public String getDeveloper() {
        return "Robin";
    }

    public String getBizCode() {
        //业务编码
        return "EBGFileReceipt";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("通过银企平台回单程序获取文件回单索引。", "FileReceiptImpl_0", "ebg-receipt-business");
    }

    @Override
    public ReceiptResponseEB doBiz(ReceiptRequest request) {
        // The paged type "receiptPage" is delegated whether it is named by the main or the sub
        // type, in any case, just as match() accepts it.
        if ("receiptPage".equalsIgnoreCase(request.getHeader().getSubBizType())
                || "receiptPage".equalsIgnoreCase(request.getHeader().getBizType())) {
            FileReceiptPage fileReceiptPage = new FileReceiptPage();
            return fileReceiptPage.doBiz(request);
        }
        ReceiptResponseEB responseEB = new ReceiptResponseEB();
        // Both beans are fetched through SpringContextUtil on every call and stored in the
        // instance fields before use.
        downloadListDetailRepository = SpringContextUtil.getBean(DownloadListDetailRepository.class);
        downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
        //请求报文参数
        String accNo = request.getAccNo();
        String bankVersionID = request.getHeader().getBankVersionID();
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        String customID = EBContext.getContext().getCustomID();

        // Tasks come back ordered by file number, highest first; only their ids and transaction
        // dates are used below.
        List<DownloadListTask> downloadListTasks = downloadTaskService.findBybankVersionAndCustomNoAndQueryDateBetweenOrderByFileNumDesc(bankVersionID, customID,
                startDate, endDate);
        List<DownloadListDetail> detailList = new ArrayList<>(16);
        // Maps task id to transaction date. Each detail was fetched by one of these ids, so the
        // lookup made when building a file receipt finds its key.
        Map<Long, LocalDate> transDateMap = Maps.newHashMapWithExpectedSize(8);

        List<Long> refIDs = new ArrayList<>(16);
        for (DownloadListTask info : downloadListTasks) {
            ReceiptResult result = new ReceiptResult();
            result.setCompleteFlas(1);
            result.setTransDate(info.getTransDate());
            result.setRefID(info.getId());
            refIDs.add(info.getId());
            transDateMap.put(info.getId(), info.getTransDate());
        }

        Sort.by(new Sort.Order(Sort.Direction.ASC,"id"));
        List<DownloadListDetail> downloadListDetails =  downloadListDetailRepository.findByRefidInAndAccNo(refIDs,accNo);
        for (DownloadListDetail detail : downloadListDetails) {
            detailList.add(detail);
        }

        List<DownloadListDetail> newDetailList = new ArrayList<>(16);
        // 新集合重置，详情List去重
        newDetailList.addAll(detailList);
        detailList.clear();
        // detailList now holds the deduplicated details, while newDetailList keeps the original
        // list and only serves the emptiness check below.
        detailList.addAll(removeRepeat(newDetailList));
        List<ReceiptInfo> bankReceiptInfos = new ArrayList<>(16);

        boolean isFileReceipt = RequestContextUtils.receiptFormatIsFile();
        if (newDetailList.size() > 0 ) {
            for (DownloadListDetail detail : detailList) {
                // Only details whose upload flag equals the success id are returned; the others
                // are skipped and do not count in the total.
                if (detail.getUploadFlag() != UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                    continue;
                }
                ReceiptInfo info = new ReceiptInfo();
                if (isFileReceipt) {
                    info.setReceiptNo(detail.getDetailNo());
                    info.setFilePath(detail.getBankFilePath());
                    // The transaction date comes from the owning task, not the detail, and is
                    // formatted as eight digits with no separators.
                    info.setTransDate(transDateMap.get(detail.getRefid()).format(DateTimeFormatter.BASIC_ISO_DATE));
                    info.setAccNo(request.getAccNo());
                    info.setAccName(EBContext.getContext().getBankAcnt().getAccName());
                    info.setBankName(EBContext.getContext().getBankAcnt().getBankName());
                    info.setExplanation(ResManager.loadKDString("文件类的回单，请查阅回单文件内容。", "FileReceiptImpl_1", "ebg-receipt-business"));
                    // This replaces the bank name set from the account two lines above with the
                    // detail's own.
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
                    // For the non-file format, the new object is discarded and whatever the JSON
                    // deserialises to is used instead.
                    info = JSONObject.parseObject(detail.getOfdJson(), ReceiptInfo.class);
                }
                bankReceiptInfos.add(info);
            }
        }
        responseEB.setReceiptInfos(bankReceiptInfos);
        responseEB.setTcpUrl("");
        responseEB.setFileServerUrl("");
        responseEB.setUserName("");
        // fileFlag is 1 for file receipts and 0 otherwise. The complete flag ends as 1 in both
        // cases because it is set again after this branch.
        if (isFileReceipt) {
            responseEB.setFileFlag(1);
        } else {
            responseEB.setFileFlag(0);
            responseEB.setCompleteFlag(0);
        }
        responseEB.setCompleteFlag(1);
        responseEB.setUserName("");
        // The total equals the number of receipts returned after dedupe and filtering, since this
        // path returns everything in one response.
        responseEB.setTotalCount(bankReceiptInfos.size());
        return responseEB;
    }

    @Override
    public boolean match(ReceiptRequest receiptRequest) {
        // Accepts receipt or receiptPage in either the main or the sub type, ignoring case; doBiz
        // then takes the paged path for receiptPage.
        boolean result = "receipt".equalsIgnoreCase(receiptRequest.getHeader().getBizType()) ||
                "receiptPage".equalsIgnoreCase(receiptRequest.getHeader().getBizType()) ||
                "receipt".equalsIgnoreCase(receiptRequest.getHeader().getSubBizType()) ||
                "receiptPage".equalsIgnoreCase(receiptRequest.getHeader().getSubBizType());
        return result;
    }

    /**
     * 按明细号去重，保留首次出现的明细
     * @param receiptDetails
     * @return
     */
    public List<DownloadListDetail> removeRepeat(List<DownloadListDetail> receiptDetails) {
        // Works on a copy, so the input list is not changed. Example: with detail numbers A, B, A,
        // the third entry finds A already listed. remove(Object) then drops the first element
        // equal to it, leaving two entries. Detail numbers are compared with equals, so two null
        // numbers also count as repeats.
        List<DownloadListDetail> newReceiptDatails = new ArrayList<>(16);
        newReceiptDatails.addAll(receiptDetails);
        List<String> detailNoList = new ArrayList<>(16);
        for (DownloadListDetail receiptDetail : receiptDetails) {
            if (detailNoList.contains(receiptDetail.getDetailNo())) {
                newReceiptDatails.remove(receiptDetail);
            } else {
                detailNoList.add(receiptDetail.getDetailNo());
            }
        }
        return newReceiptDatails;
    }
}
