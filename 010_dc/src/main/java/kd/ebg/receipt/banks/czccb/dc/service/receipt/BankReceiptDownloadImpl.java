package kd.ebg.receipt.banks.czccb.dc.service.receipt;

import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.czccb.dc.constant.CzccbDcConstants;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Handles DOWNLOADING tasks. BankReceiptFetchListImpl already wrote every receipt into the backup
 * folder while building the list, so this step only reports the listed rows whose file is there
 * (or that were uploaded before). A row whose file is missing is left out, so the task is retried.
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
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(CzccbDcConstants.VERSION_ID, accNo, LocalDateUtil.formatDate(transDate));
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(request.getTaskId());
        List<DownloadListDetail> result = selectDownloaded(downloadListDetails, bakFilePath);
        if (result.isEmpty() && !downloadListDetails.isEmpty()) {
            throw new ReceiptException(ResManager.loadKDString("沧州银行回单文件不存在，请重新获取回单。",
                    "BankReceiptDownloadImpl_0", "ebg-receipt-banks-czccb-dc"));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CZCCB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("沧州银行直联版回单文件下载。", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-czccb-dc");
    }
}
