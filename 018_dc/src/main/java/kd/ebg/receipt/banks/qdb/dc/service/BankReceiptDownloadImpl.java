/*
 * Handles the DOWNLOADING stage of QDB_DC. It loads the task's stored detail rows and keeps those
 * whose file is in the account's backup directory or was already uploaded. For each kept row, the
 * text in fileLink is copied into receiptJson. The kept list is returned as a success, so a
 * missing file only shortens the list.
 */
package kd.ebg.receipt.banks.qdb.dc.service;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * DOWNLOADING stage: the files were saved by BankReceiptFetchListImpl, so this only gives each
 * stored entry its receipt JSON (its fileLink, the ReceiptInfo JSON) and returns the entries whose
 * file is there (or that were uploaded already). A missing file makes the count differ from the
 * stored rows, so the task is fetched again.
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    /**
     * One logger shared by all instances of the handler.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Set by init and used by doBiz to read the task's stored rows.
     */
    public DownloadListDetailService downloadListDetailService;

    /**
     * Looked up from the Spring context on each call, not injected.
     */
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or a null status never matches, so the unboxing below is never reached
        // with null.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Any task that is not in DOWNLOADING is left to other handlers.
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        long taskId = request.getTaskId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // The pattern yyyyMMdd, so the backup directory segment has eight digits.
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The version is fixed to "QDB_DC" here, not taken from the request, so it must match
        // BankBusinessConfig.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("QDB_DC", accNo, transDateStr);
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        // Logs the number of stored rows before they are filtered by file presence.
        logger.info(">>>>>>>>>青岛银行-{}-{}-回单记录数量：{}", accNo, transDate, downloadListDetails.size());
        // Keeps only the rows whose file is present under bakFilePath or that were already
        // uploaded.
        List<DownloadListDetail> result = selectDownloaded(downloadListDetails, bakFilePath);
        for (DownloadListDetail downloadListDetail : result) {
            // Copies the fileLink text as it is, so receiptJson is null wherever fileLink is null.
            downloadListDetail.setReceiptJson(downloadListDetail.getFileLink());
        }
        // Success even when some files are missing, because the shorter list is what makes the
        // task run again.
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Business code that names this handler in the framework.
        return "QDB_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单文件下载", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-qdb-dc");
    }
}
