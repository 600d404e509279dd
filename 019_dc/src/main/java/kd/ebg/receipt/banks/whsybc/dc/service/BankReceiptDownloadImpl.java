/*
 * Finishes the WHSYBC_DC DOWNLOADING stage without contacting the bank. doBiz loads the task's
 * stored details and uses selectDownloaded to keep those whose files are in the account's backup
 * directory for the transaction date. It then stamps each kept detail with match JSON that
 * buildReceiptJson derives from the file name. match gates the stage on task status, and doBiz
 * calls init first so the detail service is set before use.
 */
package kd.ebg.receipt.banks.whsybc.dc.service;

import com.alibaba.fastjson.JSONObject;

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
 * 回单下载阶段（DOWNLOADING）：文件已由 BankReceiptFetchListImpl 下载到备份目录（账号_yyyyMMdd_转账流水号.pdf），
 * 这里只返回文件存在（或已上传）的明细，并按文件名生成回单匹配 JSON。返回条数少于已存明细时任务会重试。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Must be the same separator used when the files were saved, or buildReceiptJson cannot strip
     * the account-and-date prefix.
     */
    private static final String RECEIPTSEPERATOR = "_";

    /**
     * Assigned by init from the Spring context and null until init runs.
     */
    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or a null status never matches, so the comparison below never unboxes
        // null.
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        return status == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        // Called here as well, so the service is present even when the framework has not called
        // init.
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // 与列表获取阶段保存文件的目录一致
        String transDateStr = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // Uses the request's own bank version ID with the yyyyMMdd date, so 2024-05-01 becomes
        // 20240501.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), accNo, transDateStr);
        List<DownloadListDetail> details = downloadListDetailService.selectByRefId(request.getTaskId());
        // The result is a subset of the stored details, and only these get match JSON below.
        List<DownloadListDetail> result = selectDownloaded(details, bakFilePath);
        for (DownloadListDetail detail : result) {
            // Overwrites any receiptJson already on the detail.
            detail.setReceiptJson(buildReceiptJson(accNo, transDateStr, detail.getFileName()));
        }
        // Logs the kept count against the stored count, so a shortfall shows up per account and
        // day.
        logger.info(">>>>>>>>>威海市商业银行-{}-{}-已下载回单数量：{}/{}", accNo, transDate, result.size(), details.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 由文件名 账号_yyyyMMdd_转账流水号.pdf 得到 {accNo, transDate, transferFlowNo}；
     * 名称不是这个形式时 transferFlowNo 为去掉扩展名的整个文件名。
     */
    public static String buildReceiptJson(String accNo, String transDateStr, String fileName) {
        // fileName must be non-null. Trace: for account A, date 20240501 and file
        // A_20240501_F_1.pdf, dropping .pdf leaves A_20240501_F_1, and removing the prefix
        // A_20240501_ leaves F_1.
        String name = fileName;
        int dot = name.lastIndexOf('.');
        // A dot at index 0 does not count as an extension, so .pdf stays whole, and a name with no
        // dot keeps every character.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        String prefix = accNo + RECEIPTSEPERATOR + transDateStr + RECEIPTSEPERATOR;
        // Only the leading prefix is removed, so underscores inside the flow number survive.
        String transferFlowNo = name.startsWith(prefix) ? name.substring(prefix.length()) : name;
        JSONObject json = new JSONObject();
        json.put("accNo", accNo);
        json.put("transDate", transDateStr);
        json.put("transferFlowNo", transferFlowNo);
        return json.toJSONString();
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "WHSYBC_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单文件下载。", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-whsybc-dc", new Object[0]);
    }
}
