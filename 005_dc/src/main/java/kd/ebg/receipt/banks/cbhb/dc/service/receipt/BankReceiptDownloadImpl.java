package kd.ebg.receipt.banks.cbhb.dc.service.receipt;

import java.util.List;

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
 * Handles DOWNLOADING tasks. During the fetch the front machine's file service was told to fetch
 * each receipt URL into its receipt folder, where the file lies under the URL's last path part.
 * Each listed file is taken from there over SFTP or the front-machine proxy into the backup folder
 * and renamed to the name the fetch gave it. Rows whose file could not be had are left out, so the
 * task is retried.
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
                BankReceiptDownloadImpl::getFrontFileName, "渤海银行", ResManager.loadKDString("渤海银行回单文件下载失败：%s",
                        "BankReceiptDownloadImpl_0", "ebg-receipt-banks-cbhb-dc")));
    }

    /**
     * The front machine keeps a fetched file under the last path part of its URL, without any
     * query string: ".../receipt/20240501/P001.pdf?x=1" gives "P001.pdf".
     */
    public static String getFrontFileName(String pdfUrl) {
        String name = pdfUrl == null ? "" : pdfUrl.trim();
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CBHB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("渤海银行直连版回单文件下载",
                "BankReceiptDownloadImpl_1", "ebg-receipt-banks-cbhb-dc");
    }
}
