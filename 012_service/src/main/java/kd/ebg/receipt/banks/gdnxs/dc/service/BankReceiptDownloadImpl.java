/*
 * Handles the download stage of a receipt task, accepting only requests whose task status is
 * DOWNLOADING. doBiz loads the task's download-list rows and keeps rows already flagged as
 * uploaded as they are. Each other row is fetched into a backup folder for that account and date,
 * either over SFTP or through the bank-login front proxy, and the saved file is then renamed from
 * the row's file link to its file name. Rows whose download fails are deleted from the list in one
 * batch after the loop, and the remaining rows are returned as a success response. One SFTP
 * channel is opened before the loop, shared by every download and closed in a finally block.
 */
package kd.ebg.receipt.banks.gdnxs.dc.service;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Set by init from the Spring context on every doBiz call, so it is null until the first call.
     */
    public DownloadListDetailService downloadListDetailService;


    @Override
    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        // A null request or null status is rejected instead of throwing, and only the downloading
        // state is accepted.
        if (request == null) return false;
        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }
        if (status != TaskStatus.DOWNLOADING.getId()) {//下载时进
            return false;
        }

        return true;
    }

    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String bankVersionId = request.getBankVersionId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        Long taskId = request.getTaskId();
        // Every file for this account and day is saved and renamed inside this one folder, which
        // also serves as the base for the path guard in download.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        boolean isSuccess;
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, request.getBankLoginId());
        ChannelSftp sftp = null;
        // A channel is opened only for the "sftp" way; for any other way sftp stays null and
        // download never uses it.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            sftp = SFTPUtils.getInstance().getSftp(request.getBankLoginId());
        }
        List<DownloadListDetail> result = new ArrayList<>(1);
        List<Long> deleteIds = new ArrayList<>(1);
        //遍历下载所有文件
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        try {
            for (int i = 0; i < downloadListDetails.size(); i++) {
                DownloadListDetail detail = downloadListDetails.get(i);
                // Rows already marked as uploaded are kept without downloading again, so a
                // repeated run fetches only what is still missing.
                if (detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {//已下载成功，不需要重复下载
                    result.add(detail);
                } else {
                    isSuccess = download(detail, bakFilePath, accNo, transDate, bankFtpProperties, sftp);
                    if (isSuccess) {
                        result.add(detail);
                    } else {
                        // Failed rows are only collected here; deleting them inside the loop would
                        // change the list while it is still being processed.
                        deleteIds.add(detail.getId());//下载失败的文件视图删除
                    }
                }
            }
        } finally {
            // Runs even if the loop exits by an exception, so the shared channel is released in
            // every case.
            if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        // The batch delete is skipped when every row succeeded or was already uploaded.
        if (!deleteIds.isEmpty()) {
            downloadListDetailService.deleteById(deleteIds);
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * Returns true only when the configured way fetched the file and the rename did not throw. An
     * unrecognised way leaves isSuccess false, and any Throwable is logged and turned into false,
     * so the caller deletes the row.
     */
    public boolean download(DownloadListDetail detail, String bakFilePath, String accNo, LocalDate transDate, BankFtpProperties bankFtpProperties, ChannelSftp sftp) {
        String fileName = detail.getFileLink();
        String newFileName = detail.getFileName();
        boolean isSuccess = false;
        try {
            // Both the bank-side name and the target name must resolve strictly inside the backup
            // folder. For example, a file link of "../x.pdf" normalises to a path outside the
            // folder and is refused before any transfer.
            if (!isInsideFolder(bakFilePath, fileName) || !isInsideFolder(bakFilePath, newFileName)) {
                logger.error("file name outside backup folder: " + fileName + ", " + newFileName);
                return false;
            }
            if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                String ftpPath = "/";
                // If no remote directory is configured, the SFTP root "/" is used.
                String sftpPath = EBGStringUtils.isEmpty(bankFtpProperties.getFtpPath()) ? ftpPath : bankFtpProperties.getFtpPath();
                isSuccess = SFTPUtils.getInstance().downloadSingleFile(sftpPath, fileName, bakFilePath, sftp);
            } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                String frontProxyPath = bankFtpProperties.getFrontProxyPath();
                isSuccess = bankReceiptApiUtil.downloadReceiptFileWithPath(frontProxyPath, fileName, bakFilePath);
            }
            if (isSuccess) {
                // The transfer saves the file under the file link name, and moving it into the
                // same folder renames it to the row's file name.
                File saveFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + fileName);
                FileCommonUtils.moveFile(saveFile, bakFilePath, newFileName);
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            return false;
        }
        return isSuccess;
    }

    /**
     * Compares absolute, normalised paths by whole components. With base "/bak/a": "r.pdf" gives
     * "/bak/a/r.pdf" and returns true; "../b" gives "/bak/b" and returns false; an empty name
     * resolves to the base itself and returns false. A sibling such as "/bak/ab" does not count as
     * being under "/bak/a".
     */
    private static boolean isInsideFolder(String baseDir, String name) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir + File.separator + name).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

}
