package kd.ebg.receipt.business.receipt.atom;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;

/**
 * Base of the bank plug-ins' receipt task handles: the "fetch list" handle (task PROCESSING) and the
 * "download" handle (task DOWNLOADING). Subclasses implement doBiz and match.
 */
public abstract class AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractBankReceiptHandleImpl.class);

    @Override
    public abstract BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request);

    /**
     * The stored rows whose file is in the backup folder bakPath or which are already uploaded; a
     * row without its file is logged and left out, so the task is retried.
     */
    protected List<DownloadListDetail> selectDownloaded(List<DownloadListDetail> details, String bakPath) {
        List<DownloadListDetail> result = new ArrayList<>(details.size());
        for (DownloadListDetail detail : details) {
            File file = FileCommonUtils.getFileByPath(bakPath + File.separator + detail.getFileName());
            boolean uploaded = detail.getUploadFlag() != null
                    && detail.getUploadFlag().intValue() == UploadStatusEnum.UPLOAD_SUCCESS.getId();
            if (!uploaded && !file.exists()) {
                logger.info("回单文件不存在：{}", file.getAbsolutePath());
                continue;
            }
            result.add(detail);
        }
        return result;
    }

    /**
     * Takes each listed file from the front machine's receipt folder, where it lies under the name
     * frontFileName gives for the row's file link, over SFTP (the bank login's receipt achieve way
     * "sftp") or the front-machine proxy into the task's backup folder, and renames it to the row's
     * file name. Rows already uploaded or already in the backup folder are kept; rows whose file
     * could not be had are left out, so the task is retried. When no row could be had at all,
     * failText (a format for the last error, e.g. "...下载失败：%s") is thrown. bankName starts the
     * log lines.
     */
    protected List<DownloadListDetail> fetchFromFrontFolder(BankReceiptHandleRequest request,
            List<DownloadListDetail> downloadListDetails, Function<String, String> frontFileNameOfLink,
            String bankName, String failText) {
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = request.getBankLoginId();
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), accNo, LocalDateUtil.formatDate(transDate));
        List<DownloadListDetail> result = new ArrayList<>(downloadListDetails.size());
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        boolean isSftp = "sftp".equals(bankFtpProperties.getReceiptAchieveWay());
        ChannelSftp sftp = null;
        String lastError = "";
        try {
            for (DownloadListDetail detail : downloadListDetails) {
                if (detail.getUploadFlag() != null
                        && detail.getUploadFlag().intValue() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                    result.add(detail);
                    continue;
                }
                File target = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName());
                if (target.exists()) {
                    result.add(detail);
                    continue;
                }
                String frontFileName = frontFileNameOfLink.apply(detail.getFileLink());
                if (!isInsideFolder(bakFilePath, frontFileName) || !isInsideFolder(bakFilePath, detail.getFileName())) {
                    logger.error("回单文件名不在备份目录内：" + frontFileName + ", " + detail.getFileName());
                    continue;
                }
                boolean isSuccess = false;
                try {
                    if (isSftp) {
                        if (sftp == null || SFTPUtils.getInstance().isAbort(sftp)) {
                            sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
                        }
                        String sftpPath = EBGStringUtils.isEmpty(bankFtpProperties.getFtpPath()) ? "/" : bankFtpProperties.getFtpPath();
                        isSuccess = SFTPUtils.getInstance().downloadSingleFile(sftpPath, frontFileName, bakFilePath, sftp);
                    } else {
                        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                        isSuccess = bankReceiptApiUtil.downloadReceiptFileWithPath(bankFtpProperties.getFrontProxyPath(), frontFileName, bakFilePath);
                    }
                } catch (Throwable e) {
                    logger.error(bankName + "回单文件获取失败：" + frontFileName, e);
                    lastError = e.getMessage();
                }
                File saved = FileCommonUtils.getFileByPath(bakFilePath + File.separator + frontFileName);
                if (isSuccess && saved.exists()) {
                    if (!frontFileName.equals(detail.getFileName())) {
                        FileCommonUtils.moveFile(saved, bakFilePath, detail.getFileName());
                    }
                    result.add(detail);
                } else {
                    logger.info(bankName + "回单文件获取失败：{} -> {}", frontFileName, detail.getFileName());
                }
            }
        } finally {
            if (sftp != null) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        if (result.isEmpty() && !downloadListDetails.isEmpty()) {
            throw new ReceiptException(String.format(failText, lastError));
        }
        return result;
    }

    /**
     * Whether name is a non-empty name of a file below baseDir (no ".." or absolute path leading out).
     */
    private static boolean isInsideFolder(String baseDir, String name) {
        if (EBGStringUtils.isEmpty(name)) {
            return false;
        }
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir + File.separator + name).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }
}
