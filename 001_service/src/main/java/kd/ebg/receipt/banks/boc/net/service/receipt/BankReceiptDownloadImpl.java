/*
 * Handles receipt tasks in the DOWNLOADING status. It loads the details that the list step stored
 * under the task id and looks for each file in a backup folder keyed by bank version, account and
 * date. Any detail not yet uploaded and missing from that folder is fetched from the B2E front
 * end, using the bank filename kept in the detail's fileLink JSON. A login token is fetched
 * lazily, at most once per call. Only the details whose file is in place are returned, so the
 * framework sees a partial result when a fetch fails.
 */
package kd.ebg.receipt.banks.boc.net.service.receipt;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.BocNetUtils;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.ReconciliationPacker;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单下载 (task DOWNLOADING): fetches each stored receipt's file ("filename" of its bank record)
 * from the front end into the backup folder and gives it its receipt JSON (the bank record, from
 * which DownLoadTask builds the match number). Returns the details whose file is in place (or already
 * uploaded); a failed fetch is logged and leaves the detail out, so the task is retried.
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or a null status never matches. The null check comes before the status is
        // compared with the DOWNLOADING id.
        return request != null && request.getTaskStatus() != null
                && request.getTaskStatus() == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String transDateStr = LocalDateUtil.formatDate(transDate);
        // Every receipt of one account and day shares this folder. Local names stay unique because
        // the list step puts insid in each name.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), accNo, transDateStr);
        List<DownloadListDetail> details = SpringContextUtil.getBean(DownloadListDetailService.class).selectByRefId(request.getTaskId());
        List<DownloadListDetail> result = new ArrayList<>(details.size());
        // The token starts as null, so a run where every file already exists or is uploaded needs
        // no token.
        String token = null;
        for (DownloadListDetail detail : details) {
            File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName());
            boolean ready = Objects.equals(detail.getUploadFlag(), UploadStatusEnum.UPLOAD_SUCCESS.getId()) || file.exists();
            if (!ready) {
                try {
                    // If getToken throws, the catch logs it against this detail and leaves token
                    // null, so the next missing detail tries again.
                    if (token == null) {
                        token = new ReconciliationPacker().getToken();
                    }
                    // fileLink holds the bank record JSON written by the fetch-list handle. Its
                    // filename entry is the bank's own name, whereas detail.getFileName is the
                    // local name. A fileLink that is not JSON throws here and is caught below.
                    String bankFileName = JSON.parseObject(detail.getFileLink()).getString(BankReceiptFetchListImpl.FILE_NAME);
                    // downloadFile throws on an empty bank name and on a missing or zero-length
                    // saved file. So ready becomes true only once a non-empty file exists.
                    BocNetUtils.downloadFile(token, bankFileName, bakFilePath, detail.getFileName());
                    ready = true;
                } catch (Exception e) {
                    logger.error("中行回单文件下载失败：" + detail.getFileName(), e);
                }
            }
            if (ready) {
                // The receipt JSON is the same bank record JSON. The match-number rule keys in
                // BocNetMetaDataImpl read their values from it.
                detail.setReceiptJson(detail.getFileLink());
                result.add(detail);
            }
        }
        logger.info("中行回单下载-{}-{}-已下载回单数量：{}/{}", accNo, transDate, result.size(), details.size());
        // Always reports success, even when some downloads failed. The failed details are simply
        // absent from the list.
        return BankReceiptHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "ebdev";
    }

    @Override
    public String getBizCode() {
        return "BOC_NET_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单文件下载", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-boc-net");
    }
}
