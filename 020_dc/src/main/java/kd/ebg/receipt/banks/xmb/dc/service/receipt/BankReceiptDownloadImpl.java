/*
 * Finishes the XMB_DC DOWNLOADING stage from files already on disk. doBiz loads the task's stored
 * details and, through selectDownloaded, returns only those present in the account's backup
 * directory for the transaction date. It leaves receiptJson untouched. match gates the stage on
 * status, and doBiz calls init first so the detail service is ready.
 */
package kd.ebg.receipt.banks.xmb.dc.service.receipt;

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
 * 回单下载阶段（DOWNLOADING）：PDF模式和压缩包模式的回单文件都已在获取列表阶段放到账号的备份目录，
 * 这里只返回文件存在（或已上传）的明细；回单匹配信息由框架按文件名（XmbDcFileParser）生成。
 * 返回条数少于已存明细时任务会重试。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Null until init assigns it from the Spring context.
     */
    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    /**
     * Only tasks whose status is DOWNLOADING are handled. A null request or a null status never
     * matches.
     */
    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        // Unboxes explicitly before comparing with the DOWNLOADING ID.
        return status.intValue() == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // Same backup path as BankReceiptFetchListImpl: version XMB_DC, yyyyMMdd, account.
        String transDateStr = transDate.format(DateTimeFormatter.BASIC_ISO_DATE);
        // Takes the version from the constant rather than from the request, so the directory
        // always belongs to this version.
        String bakPath = FileStorageUtil.getFileBakPathByAccNoAndDate(XmbDcConstants.VERSION_ID, accNo, transDateStr);
        // Details are looked up with the task ID as their reference.
        List<DownloadListDetail> details = downloadListDetailService.selectByRefId(request.getTaskId());
        List<DownloadListDetail> result = selectDownloaded(details, bakPath);
        logger.info(">>>>>>>>>厦门银行-{}-{}-已下载回单数量：{}/{}", accNo, transDate, result.size(), details.size());
        // Details whose files are absent are simply left out of the returned list.
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "XMB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("下载厦门银行直联版回单文件。", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-xmb-dc", new Object[0]);
    }
}
