/*
 * Serves BOCHK_DC receipt tasks in the DOWNLOADING state. doBiz reads the task's list details
 * through DownloadListDetailService, which init obtains, and skips details that lack a file name
 * or link. For the rest it uses the date, upload flag and the file's presence in the backup folder
 * to decide whether to fetch, and hands each fetch to download. Each kept detail is returned as a
 * new DownloadListDetail carrying the name, the link and a receipt JSON rebuilt by
 * BankReceiptFetchListImpl.getReceiptJson, so the result shares no objects with the stored rows.
 */
package kd.ebg.receipt.banks.bochk.dc.service.receipt;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.bochk.dc.BochkDcMetaDataImpl;
import kd.ebg.receipt.banks.bochk.dc.service.utils.BOCHK_DC_Parser;
import kd.ebg.receipt.banks.bochk.dc.service.utils.ReceiptInfo;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * DOWNLOADING stage: each listed receipt is fetched with DnldFileREQ (RequestId = the file link)
 * and its Base64 content (PGP-decrypted by DownloadFile when the login asks for it) is written to
 * the backup folder under the listed file name. A receipt already uploaded for a past day, or
 * whose file is already in the folder, is not fetched again; today's receipts are always fetched.
 * A bank error stops the download with the bank's code and text.
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Set by init, which doBiz calls first, so the service is in place before any use.
     */
    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        // Looked up from the Spring context on each call rather than injected.
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        // A request without a status never matches any stage.
        if (status == null) {
            return false;
        }
        return status == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // The yyyyMMdd text used in the rebuilt receipt JSON and in the log.
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(BochkDcMetaDataImpl.VERSION_ID, accNo, LocalDateUtil.formatDate(transDate));
        // When true, every file of the task is fetched again, even one already saved or uploaded.
        boolean isToday = LocalDate.now().equals(transDate);

        // Details are looked up by the task id; an empty list gives an empty success result.
        List<DownloadListDetail> details = downloadListDetailService.selectByRefId(request.getTaskId());
        List<DownloadListDetail> result = new ArrayList<>(details.size());
        for (DownloadListDetail detail : details) {
            String fileName = detail.getFileName();
            String ref = detail.getFileLink();
            // A detail without a name or link can be neither requested nor saved; it is dropped
            // from the result, which is why the log shows kept count over total.
            if (EBGStringUtils.isEmpty(fileName) || EBGStringUtils.isEmpty(ref)) {
                continue;
            }
            File target = FileCommonUtils.getFileByPath(bakFilePath + File.separator + fileName);
            // The flag is compared with the success id only when present, so a null flag counts as
            // not uploaded.
            boolean uploaded = detail.getUploadFlag() != null && detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId();
            // For a past day, an uploaded detail is skipped even if its file is missing, a file
            // already on disk is skipped, and only a detail that is neither is fetched; for today
            // every detail is fetched.
            if (isToday || !(uploaded || target.exists())) {
                download(ref, target);
            }
            DownloadListDetail downloadListDetail = new DownloadListDetail();
            downloadListDetail.setFileName(fileName);
            downloadListDetail.setFileLink(ref);
            // Rebuilt from account, date and link rather than copied from the stored detail.
            downloadListDetail.setReceiptJson(BankReceiptFetchListImpl.getReceiptJson(accNo, transDateStr, ref));
            result.add(downloadListDetail);
        }
        logger.info("中银香港回单下载-账号：{}-日期：{}-回单数：{}/{}", accNo, transDateStr, result.size(), details.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Fetches one file and writes it as the target file.
     */
    public void download(String ref, File target) {
        BankReceiptRequest receiptRequest = BankReceiptRequest.builder().requestStr(ref).build();
        // A new DownloadFile is used for each file; its response data is cast to ReceiptInfo.
        BankReceiptResponseEB response = new DownloadFile().doBiz(receiptRequest);
        ReceiptInfo receiptInfo = (ReceiptInfo) response.getData();
        // Missing or empty content stops the whole download with an error, so no empty file is
        // written.
        if (receiptInfo == null || EBGStringUtils.isEmpty(receiptInfo.getFileContent())) {
            throw new ReceiptException(String.format(ResManager.loadKDString("回单%s的文件内容为空。", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-bochk-dc", new Object[0]), ref));
        }
        logger.info("中银香港回单下载-{}-银行文件名：{}-保存为：{}", ref, receiptInfo.getFileName(), target.getName());
        // base64ToFile reports failure by returning false; turning that into an exception fails
        // the task instead of leaving the receipt without a file.
        if (!BOCHK_DC_Parser.base64ToFile(receiptInfo.getFileContent(), target.getPath())) {
            throw new ReceiptException(String.format(ResManager.loadKDString("回单%s的文件保存失败。", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-bochk-dc", new Object[0]), ref));
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return BochkDcMetaDataImpl.VERSION_ID + "_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中银香港直联版回单文件下载", "BankReceiptDownloadImpl_2", "ebg-receipt-banks-bochk-dc", new Object[0]);
    }
}
