package kd.ebg.receipt.banks.zzb.dc.service.receipt;

import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Handles DOWNLOADING tasks. During the fetch the bank was told (B2EDigitalReceiptDownload) to put
 * each receipt file into the front machine's receipt folder under the bank's file name, kept as the
 * row's file link. Each listed file is taken from there over SFTP or the front-machine proxy into
 * the backup folder and renamed to the name the fetch gave it. Rows whose file could not be had are
 * left out, so the task is retried.
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    /**
     * Only tasks in DOWNLOADING state are handled. A null request or a null status is skipped.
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
        if (status != TaskStatus.DOWNLOADING.getId()) {
            return false;
        }
        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(request.getTaskId());
        return BankReceiptHandleResponseEB.success(fetchFromFrontFolder(request, downloadListDetails,
                Function.identity(), "郑州银行", ResManager.loadKDString("郑州银行回单文件下载失败：%s",
                        "BankReceiptDownloadImpl_0", "ebg-receipt-banks-zzb-dc")));
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "ZZB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("郑州银行直联版回单文件下载",
                "BankReceiptDownloadImpl_1", "ebg-receipt-banks-zzb-dc");
    }
}
