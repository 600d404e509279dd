package kd.ebg.receipt.banks.cbhb.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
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
 * Handles DOWNLOADING tasks. During the fetch the front machine's file service was told to fetch
 * each receipt URL into its receipt folder, where the file lies under the URL's last path part.
 * Each listed file is taken from there over SFTP or the front-machine proxy into the backup folder
 * and renamed to the name the fetch gave it. Rows whose file could not be had are left out, so the
 * task is retried.
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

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
        String bankVersionId = request.getBankVersionId();
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        String bankLoginId = request.getBankLoginId();
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(bankVersionId, accNo, LocalDateUtil.formatDate(transDate));
        List<DownloadListDetail> downloadListDetails = downloadListDetailService.selectByRefId(request.getTaskId());
        List<DownloadListDetail> result = new ArrayList<>(downloadListDetails.size());
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
        boolean isSftp = "sftp".equals(bankFtpProperties.getReceiptAchieveWay());
        ChannelSftp sftp = null;
        String lastError = "";
        try {
            for (DownloadListDetail detail : downloadListDetails) {
                if (detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId()) {
                    result.add(detail);
                    continue;
                }
                File target = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName());
                if (target.exists()) {
                    result.add(detail);
                    continue;
                }
                String frontFileName = getFrontFileName(detail.getFileLink());
                if (!isInsideFolder(bakFilePath, frontFileName) || !isInsideFolder(bakFilePath, detail.getFileName())) {
                    logger.error("file name outside backup folder: " + frontFileName + ", " + detail.getFileName());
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
                    logger.error("渤海银行回单文件获取失败：" + frontFileName, e);
                    lastError = e.getMessage();
                }
                File saved = FileCommonUtils.getFileByPath(bakFilePath + File.separator + frontFileName);
                if (isSuccess && saved.exists()) {
                    if (!frontFileName.equals(detail.getFileName())) {
                        FileCommonUtils.moveFile(saved, bakFilePath, detail.getFileName());
                    }
                    result.add(detail);
                } else {
                    logger.info("渤海银行回单文件获取失败：{} -> {}", frontFileName, detail.getFileName());
                }
            }
        } finally {
            if (sftp != null) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        if (result.isEmpty() && !downloadListDetails.isEmpty()) {
            throw new ReceiptException(String.format(ResManager.loadKDString("渤海银行回单文件下载失败：%s",
                    "BankReceiptDownloadImpl_0", "ebg-receipt-banks-cbhb-dc"), lastError));
        }
        return BankReceiptHandleResponseEB.success(result);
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

    private static boolean isInsideFolder(String baseDir, String name) {
        if (EBGStringUtils.isEmpty(name)) {
            return false;
        }
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir + File.separator + name).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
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
