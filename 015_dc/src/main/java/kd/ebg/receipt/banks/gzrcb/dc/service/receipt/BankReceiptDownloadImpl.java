/*
 * Fetches every file recorded against a receipt task into a backup folder for one account and day,
 * and reports which files are in place. doBiz loads the task's DownloadListDetail rows. When the
 * receipt achieve way is "sftp", it opens one SFTP session and passes it to download for each row.
 * download skips rows that are already uploaded or already on disk. It fetches a file by its link,
 * either over SFTP or through the front proxy, and then moves the fetched file to its target name.
 * The handler matches only DOWNLOADING tasks and throws when no row counts as downloaded.
 */
package kd.ebg.receipt.banks.gzrcb.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Downloads the receipt files listed for a task, via SFTP or the front proxy.
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * Looked up from the Spring context by init at the start of each doBiz, so it is null until
     * the first call.
     */
    public DownloadListDetailService downloadListDetailService;


    /**
     * The request is not used; init only resolves the service bean.
     */
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
    }

    /**
     * Returns true only for a non-null request whose status is set and equal to the DOWNLOADING
     * id.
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
        String versionId = request.getBankVersionId();
        String customerId = request.getAccNo();
        LocalDate downloadDate = request.getTransDate();
        // Every file of the task lands in this one folder, which is derived from the version id,
        // the account number and the formatted transaction date.
        String filePath = FileStorageUtil.getFileBakPathByAccNoAndDate(versionId, customerId, LocalDateUtil.formatDate(downloadDate));
        long taskId = request.getTaskId();
        String bankLoginId = request.getBankLoginId();
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(taskId);
        List<DownloadListDetail> downList = new ArrayList<>(16);
        // the SFTP connection is closed after the last file
        boolean isLastFile = false;
        // FTP properties are built for the request's bank login. The achieve way read from them
        // decides between SFTP and the front proxy, both here and in download.
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);

        ChannelSftp sftp = null;

        // sftp is still null at this point, so whether a session is opened depends on isAbort. For
        // the "bank_login" way, sftp stays null through the loop.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
            }
        }
        // isLastFile is true only on the final index, so the shared session is closed after the
        // last transfer, or in finally when the loop ends early. An empty list skips the loop and
        // ends in the exception below.
        try {
            for (int i = 0; i < downloadListDetails.size(); i++) {

                if (i == downloadListDetails.size() - 1) {
                    isLastFile = true;
                }
                DownloadListDetail downloadListDetail = downloadListDetails.get(i);
                // download also returns true for rows that are already uploaded or already on
                // disk, so downList mixes those rows with newly fetched ones. For example, with
                // three rows where the first is uploaded, the second is fetched and the third
                // fails, downList holds two rows and the call succeeds.
                boolean downloaded = this.download(downloadListDetail, filePath, bankLoginId, isLastFile, sftp, bankFtpProperties);
                if (downloaded) {
                    downList.add(downloadListDetail);
                }

            }
        } finally {
            // Runs on an exception as well. On a normal SFTP run, download has already called
            // close for the last file, so close is reached twice.
            SFTPUtils.getInstance().close(sftp);
        }
        // Thrown both for a task with no rows and for a task where every row failed. The localized
        // message key is BankReceiptDownloadImpl_0.
        if (downList.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("\u4e0b\u8f7d\u56de\u5355\u6587\u4ef6\u5931\u8d25\u3002", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-gzrcb-dc", new Object[0]));
        }

        // Only rows that succeeded are returned. Failed rows are dropped from the result, not
        // marked.
        return BankReceiptHandleResponseEB.success(downList);
    }

    /**
     * Downloads a single receipt file and renames it to its final file name.
     *
     * @param detail
     * @param filePath
     * @param bankLoginId
     * @param isLastFile
     * @param sftp
     * @param bankFtpProperties
     * @return
     */
    public boolean download(DownloadListDetail detail, String filePath, String bankLoginId, boolean isLastFile,
                            ChannelSftp sftp, BankFtpProperties bankFtpProperties) {
        // already uploaded
        if (detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
            // Rows that are already uploaded count as success without any disk or network access.
            return true;
        }

        String downloadCustomerId = detail.getAccNo();
        LocalDate downloadDate = detail.getTransDate();

        String sftp_path = bankFtpProperties.getFtpPath();
        // An empty FTP path falls back to the root "/".
        sftp_path = StringUtils.isEmpty(sftp_path) ? "/" : sftp_path;
        String newFileName = detail.getFileName();
        // The target is filePath, a separator and the file name. For example, "/bak/x" and "a.pdf"
        // give "/bak/x/a.pdf". If that file already exists from an earlier run, the row counts as
        // done.
        File receiptFile = FileCommonUtils.getFileByPath(filePath + File.separator + detail.getFileName());
        if (receiptFile.exists()) {
            return true;
        }
        BankReceiptApiUtil bankReceiptApiUtil;
        boolean result = false;
        // Any way other than "sftp" or "bank_login" leaves result false. The sftp parameter is
        // reassigned locally, so a session reopened here is not seen by the caller and is closed
        // after this file.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            boolean reopened = false;
            if (SFTPUtils.getInstance().isAbort(sftp)) {
                sftp = SFTPUtils.getInstance().getSftp(bankLoginId);
                reopened = true;
            }
            // The file is saved in filePath under its link name, not its target name. The rename
            // step below moves it.
            result = SFTPUtils.getInstance().downloadSingleFile(sftp_path, detail.getFileLink(), filePath, sftp);
            // The session is closed only after the last file, or when it was opened for this file.
            // Otherwise it stays open for the next row.
            if (isLastFile || reopened) {
                SFTPUtils.getInstance().close(sftp);
            }
        } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
            String receiptPath = bankFtpProperties.getFrontProxyPath();
            bankReceiptApiUtil = new BankReceiptApiUtil(downloadCustomerId, downloadDate);
            // The proxy download is scoped to the row's account number and transaction date and
            // reads from the front proxy path.
            result = bankReceiptApiUtil.downloadReceiptFileWithPath(receiptPath, detail.getFileLink(), filePath);
        }
        // rename the fetched file to the target file name
        File file = FileCommonUtils.getFileByPath(filePath + File.separator + detail.getFileLink());
        // Success rests on the file existing under its link name. A fetch that reported true but
        // left no file gives false. A file that is present gets moved even if result is false.
        if (file.exists()) {
            FileCommonUtils.moveFile(file, filePath, newFileName);
            // The delete result is only logged and never changes result.
            boolean isDelete = file.delete();
            logger.info("\u6587\u4ef6\u540d\uff1a{}\uff0c\u662f\u5426\u5220\u9664\uff1a{}", detail.getFileLink(), isDelete);
        } else {
            result = false;
        }


        return result;

    }


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // A fixed business code that identifies this handler.
        return "GZRCB_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        // The localized description key is BankReceiptDownloadImpl_1.
        return ResManager.loadKDString("\u5e7f\u5dde\u519c\u5546\u94f6\u884c\u56de\u5355\u6587\u4ef6\u4e0b\u8f7d\u3002", "BankReceiptDownloadImpl_1", "ebg-receipt-banks-gzrcb-dc", new Object[0]);
    }
}
