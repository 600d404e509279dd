/*
 * Handles reconciliation tasks in the DOWNLOADING state. For each stored statement detail it works
 * out the file's path in the backup folder for the account and date, then fetches the file from
 * the bank only when the detail is not uploaded and the file is not already there. One token from
 * ReconciliationPacker is obtained on the first needed fetch and reused for the rest of the loop.
 * The bank's file name is read from the fileLink JSON under
 * BankReconciliationFetchListImpl.FILE_NAME, so details must have passed through that list handle
 * first.
 */
package kd.ebg.receipt.banks.boc.net.service.reconciliation;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.banks.boc.net.service.receipt.message.BocNetUtils;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.utils.ReconciliationPacker;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankReconciliationHandle;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;

/**
 * 对账单下载 (task DOWNLOADING): fetches each stored statement's file from the front end into the
 * task's backup folder. Returns the stored details (the same objects) whose file is in place; a
 * failed file fetch is thrown and becomes the task's error.
 */
public class BankReconciliationDownloadImpl implements IBankReconciliationHandle {

    @Override
    public boolean match(BankReconciliationHandleRequest request) {
        // The null checks come before the comparison, so a request without a status simply does
        // not match.
        return request != null && request.getTaskStatus() != null
                && request.getTaskStatus() == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReconciliationHandleResponseEB doBiz(BankReconciliationHandleRequest request) {
        String bakFilePath = FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(request.getBankVersionId(),
                request.getAccNo(), LocalDateUtil.formatDate(request.getTransDate()));
        List<ReconciliationDetail> details = request.getDetails();
        List<ReconciliationDetail> result = new ArrayList<>(details.size());
        // Stays null until a file really has to be fetched, so a run where every file is present
        // or uploaded asks for no token.
        String token = null;
        for (ReconciliationDetail detail : details) {
            File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName());
            boolean uploaded = Objects.equals(detail.getUploadFlag(), UploadStatusEnum.UPLOAD_SUCCESS.getId());
            // An uploaded detail is not fetched again even if its file is gone, and a file already
            // on disk is not fetched again; either one is enough to skip the call.
            if (!uploaded && !file.exists()) {
                if (token == null) {
                    token = new ReconciliationPacker().getToken();
                }
                // fileLink is the statement JSON the list stage stored; only its fileName, the
                // bank's full name, is needed for the request.
                String bankFileName = JSON.parseObject(detail.getFileLink()).getString(BankReconciliationFetchListImpl.FILE_NAME);
                BocNetUtils.downloadFile(token, bankFileName, bakFilePath, detail.getFileName());
            }
            // Each detail is added whether or not it was fetched in this run, so the result has as
            // many entries as the request.
            result.add(detail);
        }
        return BankReconciliationHandleResponseEB.success(result);
    }

    @Override
    public String getDeveloper() {
        return "ebdev";
    }

    @Override
    public String getBizCode() {
        return "BOC_NET_ReconciliationDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对账单文件下载", "BankReconciliationDownloadImpl_0", "ebg-receipt-banks-boc-net");
    }
}
