/*
 * For one account and one day, lists the bank's transaction details and saves each detail's
 * receipt as a PDF, reusing any receipt already uploaded for the same task. match admits only
 * tasks in PROCESSING status, and doBiz first calls init to fetch the download-record service
 * bean. doBiz then reads prior records by task ID and converts the account currency to the bank's
 * code. It queries the day's details through DetailImpl, requests each missing receipt through
 * ReceiptRequestImpl and writes the Base64 content into the day's backup folder. The returned list
 * mixes reused and newly created records.
 */
package kd.ebg.receipt.banks.qdb.dc.service;

import com.google.common.collect.Maps;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.bank.info.BankHeader;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.receipt.banks.qdb.dc.service.api.DetailImpl;
import kd.ebg.receipt.banks.qdb.dc.service.api.ReceiptRequestImpl;
import kd.ebg.receipt.banks.qdb.dc.service.util.ReceiptInfo;
import kd.ebg.receipt.business.detail.bank.BankDetailRequest;
import kd.ebg.receipt.business.detail.bank.EBBankDetailResponse;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.utils.CurrencyUtils;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Stays null until init runs, so doBiz must call init before using it; it is reassigned on
     * every doBiz call.
     */
    public DownloadListDetailService downloadListDetailService;

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // 异常处理
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Any non-null status other than the PROCESSING id is rejected, so tasks in other states
        // are skipped.
        if (status != TaskStatus.PROCESSING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // 初始化各个服务接口
        init(request);

        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // The date becomes eight digits, year then month then day, so day 5 of month 3 ends in
        // "0305"; this string names the backup folder.
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        List<DownloadListDetail> result = new ArrayList<>(16);

        // 1.1 查询已下载的数据fileName，用于去重
        long taskId = request.getTaskId();
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        // Only records flagged UPLOAD_SUCCESS are kept, keyed by file name; with duplicate names
        // the last record read wins.
        Map<String, DownloadListDetail> existMap = Maps.newHashMapWithExpectedSize(1);
        for (DownloadListDetail downloadListDetail : downloadListDetails) {
            if (downloadListDetail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                existMap.put(downloadListDetail.getFileName(), downloadListDetail);
            }
        }

        logger.info("获取电子回单请求信息：\n accNo = " + accNo + " and transDate = " + transDate + "\n");

        // This fresh account carries only the account number and the bank currency code, and it
        // goes into the headers of both the detail and receipt requests.
        BankAcnt acnt = new BankAcnt();
        // 1.2 先获取对应日期与银行账号的文件路径，用于存放下载的回单
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(
                "QDB_DC",
                accNo, transDateStr);
        logger.info("即将查询>>>>>>>>" + accNo + "  " + EBContext.getContext().getCustomID());
        // The stored account is looked up under the current context's customer ID only to read its
        // currency, which is then converted to the bank's code.
        BankAcnt mainAcnt = BankAcntService.getInstance().selectByCustomIDAndAccNo(accNo, EBContext.getContext().getCustomID());
        logger.info("查询结果>>>>>>>>" + mainAcnt.getAccNo() + "  " + mainAcnt.getCurrency());
        String currency = mainAcnt.getCurrency();
        String bankCurrency = CurrencyUtils.convert2Bank(currency);
        logger.info("转换结果>>>>>>>>" + mainAcnt.getAccNo() + "  " + bankCurrency);

        acnt.setAccNo(accNo);
        acnt.setCurrency(bankCurrency);

        // 构建交易明细请求
        BankDetailRequest req = buildDetailRequest(acnt, transDate);
        // 调交易明细请求
        EBBankDetailResponse detailResponse = new DetailImpl().detail(req);
        List<DetailInfo> details = detailResponse.getDetails();
        // 获取回单 文件名：回单号.pdf
        for (DetailInfo detail : details) {
            String receiptNo = detail.getReceiptNo();
            String reversed2 = detail.getReversed2();
            // The file name is also the dedupe key: receipt number R1 gives "R1.pdf", and if that
            // name was uploaded before, the stored record is reused and no request is made.
            String fileName = receiptNo + ".pdf";
            if (existMap.containsKey(fileName)) {
                // 1.3 已下载的数据直接加入结果
                result.add(existMap.get(fileName));
                continue;
            }

            // The receipt number and reversed2 are joined with an underscore, so R1 and X give
            // "R1_X".
            ReceiptInfo receiptInfo = ReceiptInfo.transform(receiptNo + "_" + reversed2);
            // 获取回单
            BankReceiptRequest bankReceiptRequest = buildReq(acnt, transDate);

            Map<String, Object> paramsMap = new HashMap<>(2);
            // ReceiptRequestImpl receives the parsed receipt info through this params map under
            // the key "receiptInfo".
            paramsMap.put("receiptInfo", receiptInfo);

            bankReceiptRequest.setParamsMap(paramsMap);
            BankReceiptResponseEB responseEB = new ReceiptRequestImpl().doBiz(bankReceiptRequest);

            // 保存回单文件
            String fileContent = (String) responseEB.getData();
            FileCommonUtils.base64ToFile(fileContent, bakFilePath + File.separator + fileName);
            DownloadListDetail downloadListDetail = new DownloadListDetail();
            // The file link holds the receipt info as JSON, not a file path.
            downloadListDetail.setFileLink(receiptInfo.toJSONStr());
            downloadListDetail.setFileName(fileName);
            result.add(downloadListDetail);
        }


        // The result is returned as success once the loop ends, whether its records were reused or
        // new.
        return BankReceiptHandleResponseEB.success(result);
    }

    public BankReceiptRequest buildReq(BankAcnt acnt, LocalDate localDate) {
        // The receipt request carries the account number, the date and a header holding the given
        // account.
        BankReceiptRequest req = BankReceiptRequest.builder().accNo(acnt.getAccNo()).transDate(localDate).build();
        BankHeader header = new BankHeader();
        header.setAcnt(acnt);
        req.setHeader(header);
        return req;
    }

    public BankDetailRequest buildDetailRequest(BankAcnt acnt, LocalDate localDate) {
        BankDetailRequest request = new BankDetailRequest();

        BankHeader header = new BankHeader();
        header.setAcnt(acnt);

        request.setHeader(header);
        // Start and end are the same date, so the query covers exactly one day.
        request.setStartDate(localDate);
        request.setEndDate(localDate);
        return request;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // This fixed code identifies the fetch-list step to the framework.
        return "BankReceiptFetchListAndDownloadTheList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取回单文件列表", "BankReceiptFetchListImpl_0",
                "ebg-receipt-banks-bosh-dc", new Object[0]);
    }

    @Override
    public boolean isBreak() {
        // Always false for this handler.
        return false;
    }

}
