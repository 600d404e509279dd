/*
 * Builds the receipt-file list for one download task, fetching files over SFTP or through the
 * front-proxy API depending on the configured achieve way. doBiz loads the task and reads the
 * receipt_type parameter. It then either lists the PDFs under a date/account folder and downloads
 * each, or downloads one daily ZIP, checks and unzips it, and moves entries naming the account
 * into that account's backup folder. doBiz calls init first to look up the Spring services. The
 * SFTP channel it opens is passed to every helper and closed in its finally block. An empty result
 * ends in a ReceiptException, never a successful empty list.
 */
package kd.ebg.receipt.banks.xmb.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.xmb.dc.XmbDcMetaImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.GZFileUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);

    /**
     * Both services are set by init at the start of each doBiz call and are null before that.
     */
    public DownloadListDetailService downloadListDetailService;
    public DownloadTaskService downloadTaskService;

    /**
     * The request argument is not used; only the two service beans are fetched from the Spring
     * context.
     */
    public void init(BankReceiptHandleRequest request) {
        this.downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
        this.downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
    }

    @Override
    public boolean match(BankReceiptHandleRequest request) {
        if (request == null) {
            return false;
        }

        Integer status = request.getTaskStatus();
        if (status == null) {
            return false;
        }

        if (status.intValue() != TaskStatus.PROCESSING.getId()) {
            return false;
        }

        return true;
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
        init(bankReceiptHandleRequest);
        long taskId = bankReceiptHandleRequest.getTaskId();

        // The lines below dereference task and its transDate directly, so a missing task fails
        // with an exception.
        DownloadListTask task = this.downloadTaskService.findById(taskId);

        List<DownloadListDetail> result = new ArrayList<DownloadListDetail>(16);

        // BASIC_ISO_DATE gives eight digits, year then month then day with no separators. The same
        // string names the remote date folder, the daily ZIP and the local folders.
        String transDateStr = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);
        LocalDate transDate = task.getTransDate();
        String accNo = task.getAccNo();
        // PDF mode only when the configured value is exactly the pdf key; a missing value or zip
        // selects the ZIP path.
        boolean isPdf = Objects.equals(RequestContextUtils.getBankParameterValue(XmbDcMetaImpl.RECEIPT_TYPE),XmbDcConstants.PDF_NAME_KEY);
        // bakPath is the per-account folder where final receipt files end; tempPath is a per-login
        // batch folder that the ZIP is downloaded to and unzipped in.
        String bakPath = FileStorageUtil.getFileBakPathByAccNoAndDate(XmbDcConstants.VERSION_ID, accNo, transDateStr);
        String tempPath = FileStorageUtil.getFileBatchBakPathByTransDate(task.getBankLoginId() ,transDateStr);

        // In PDF mode files go straight into the account folder, so no unzip or move step follows.
        if (isPdf) {
            tempPath = bakPath;
        }
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class,task.getBankLoginId());
        ChannelSftp sftp = null;
        // Only the sftp way opens a channel. For bank_login, sftp stays null. Any other way
        // downloads nothing and ends in the empty-list exception.
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
           sftp = SFTPUtils.getInstance().getSftp();
        }

        try {

            // 根据路径查文件名列表
            if (isPdf) {
                // The remote folder is the base path plus /date/account. The base is the front
                // proxy path by default and the FTP path when the way is sftp.
                String lastPath = "/" + transDateStr + "/" + accNo ;
                String ftpPath = bankFtpProperties.getFrontProxyPath() + lastPath;
                if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                    ftpPath = bankFtpProperties.getFtpPath() + lastPath;
                }
                List<String> fileNameList = getFileNameListByPath(bankFtpProperties,sftp,accNo,transDate,ftpPath);
                // 根据文件名下载文件
                if (fileNameList.size() > 0) {
                    for (String fileName : fileNameList) {
                        // Only files whose download reports success are added; failed ones are
                        // skipped without error, and the details carry just the file name.
                        boolean downloaded = downloadFileByFileName(bankFtpProperties,sftp,tempPath,fileName,accNo,transDate,ftpPath);
                        if (downloaded) {
                            DownloadListDetail detail = new DownloadListDetail();
                            detail.setFileName(fileName);
                            result.add(detail);
                        }
                    }
                }
            } else {
                String ftpPath = bankFtpProperties.getFrontProxyPath();
                if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
                    // An empty FTP path falls back to the root folder.
                    ftpPath = EBGStringUtils.isEmpty(bankFtpProperties.getFtpPath()) ? "/" : bankFtpProperties.getFtpPath();
                }
                // The ZIP name carries only the date, not the account, so getDetailList filters
                // its entries by account number after extraction.
                String zipFileName = "zzzd_bill_flow_general_pdf_" + transDateStr + ".zip";
                logger.info("准备去SFTP下载文件.." + zipFileName);
                boolean downloadFlag = downloadFileByFileName(bankFtpProperties,sftp,tempPath,zipFileName,accNo,transDate,ftpPath);
                if (downloadFlag) {
                    // Replaces the empty list with the details of the extracted files that matched
                    // this account.
                    result = getDetailList(task,zipFileName);

                }
            }

        } catch (Throwable e) {
            // Any Throwable, including Errors, is wrapped in ReceiptException, and the finally
            // block still runs.
            throw new ReceiptException(e);
        } finally {
            // Runs in both modes, so sftp is null here whenever the way is not sftp.
            SFTPUtils.getInstance().close(sftp);
        }
        // Zero files fails the task whether nothing was listed, every download failed, unzipping
        // failed, or no ZIP entry matched the account.
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空。", "BankReceiptFetchListImpl_0", "ebg-receipt-banks-xmb-dc", new Object[0]));
        }
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * For sftp, lists ftpPath and keeps non-directory entries whose names end in lower-case .pdf.
     * For bank_login, returns the API helper's pdf list unchanged. Any other way gets an empty
     * list.
     */
    public List<String> getFileNameListByPath(BankFtpProperties bankFtpProperties,ChannelSftp sftp,String accNo,LocalDate transDate,String ftpPath) throws Exception{
        List<String> fileNameList = new ArrayList<>(1);
        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            Vector fileList = SFTPUtils.getInstance().listFiles(ftpPath, sftp);
            for (Object l : fileList) {
                ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) l;
                if (file.getAttrs().isDir()) {
                    continue;
                }
                if (file.getFilename().endsWith(".pdf")) {
                    fileNameList.add(file.getFilename());
                }
            }

        } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
             BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
             return bankReceiptApiUtil.getFileByName(accNo,"pdf",ftpPath);
        }
        return fileNameList;
    }

    /**
     * Dispatches on the achieve way and returns false for any way other than sftp or bank_login,
     * which callers treat as not downloaded.
     */
    public boolean downloadFileByFileName(BankFtpProperties bankFtpProperties,ChannelSftp sftp, String tempPath,String fileName,String accNo,LocalDate transDate,String ftpPath) {
        boolean downloadFlag = false;

        if (bankFtpProperties.getReceiptAchieveWay().equals("sftp")) {
            downloadFlag = ftpDownload(tempPath, fileName,ftpPath,sftp);
        } else if (bankFtpProperties.getReceiptAchieveWay().equals("bank_login")) {
            downloadFlag = frontProxyDownload(fileName, accNo, transDate,ftpPath,tempPath);
        }
        return downloadFlag;
    }

    /**
     * Reads the ZIP's entry names and rejects an archive that lists none. It then validates entry
     * paths and unzips in place, moves matching files to the account folder, and deletes the
     * extracted folders and the ZIP itself.
     */
    private List<DownloadListDetail> getDetailList(DownloadListTask task, String zipFileName) {
        List<DownloadListDetail> detailList = new ArrayList<DownloadListDetail>(16);
        String transDateStr = task.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE);

        // Computed exactly as doBiz computes tempPath in ZIP mode, so it points at the folder the
        // ZIP was downloaded into.
        String tempPath = FileStorageUtil.getFileBatchBakPathByTransDate(task.getBankLoginId() ,transDateStr);
        List<String> fileList = FileCommonUtils.readZipFiles(tempPath + File.separator + zipFileName);
        // An archive for which readZipFiles returns no names fails the whole task before anything
        // is extracted.
        if (fileList.size() == 0) {
            throw new ReceiptException(String.format(ResManager.loadKDString("文件%s不包含pdf格式的回单文件。", "BankReceiptFetchListImpl_5", "ebg-receipt-banks-xmb-dc", new Object[0]), zipFileName));
        }
        String bakPath = FileStorageUtil.getFileBakPathByAccNoAndDate(XmbDcConstants.VERSION_ID, task.getAccNo(), transDateStr);

        // Runs before unzipping, so an entry resolving outside tempPath aborts the task before any
        // file is written.
        checkZipEntries(tempPath + File.separator + zipFileName, tempPath);
        // If unzipping reports failure, nothing is moved or deleted and the empty list returned
        // here becomes an exception in doBiz.
        if (GZFileUtils.unZipFiles(tempPath + File.separator + zipFileName, tempPath)) {
            logger.info("解压完毕...");
            // Records each extracted file's parent folder name once, so each folder is deleted a
            // single time after the moves.
            List<String> parentFile = new ArrayList<String>(16);
            for (String receiptName : fileList) {
                File sourceFile = FileCommonUtils.getFileByPath(tempPath + File.separator + receiptName);
                String parentFileName = sourceFile.getParentFile().getName();
                if (!parentFile.contains(parentFileName)) {
                    parentFile.add(parentFileName);
                }
                String newReceiptName = sourceFile.getName();
                // Matches the account number anywhere in the entry path. For account 6222, entry
                // abc/6222_r1.pdf is kept and moved under its bare name 6222_r1.pdf.
                if (receiptName.contains(task.getAccNo())) {
                    // Directory entries that contain the account number are skipped.
                    if (sourceFile.isFile()) {
                        DownloadListDetail detail = new DownloadListDetail();
                        detail.setFileName(newReceiptName);
                        detail.setTransDate(task.getTransDate());
                        detailList.add(detail);
                        // Only extracted files reported for this account are moved.
                        FileCommonUtils.moveFile(sourceFile, bakPath, newReceiptName);
                    }

                }
            }
            logger.info("转移文件到扫描目录完毕...");
            for (String parentFileName : parentFile) {
                // File.delete removes only empty folders, so a folder still holding files for
                // other accounts stays in place.
                FileCommonUtils.getFileByPath(tempPath + File.separator + parentFileName).delete();
            }
            FileCommonUtils.getFileByPath(tempPath + File.separator + zipFileName).delete();
            logger.info("删除文件完毕...");
        }
        return detailList;
    }


    /**
     * ISO-8859-1 maps every byte to a character, so entry names in any encoding are read without a
     * decoding error. Each name is resolved against the canonical destination and must equal it or
     * lie beneath it, or a ReceiptException names the entry.
     */
    private static void checkZipEntries(String zipFilePath, String destDir) {
        try (ZipFile zipFile = new ZipFile(new File(zipFilePath), StandardCharsets.ISO_8859_1)) {
            File baseDir = new File(destDir).getCanonicalFile();
            String basePath = baseDir.getPath();
            // The trailing separator stops a sibling folder such as /data/tmp2 from passing as
            // inside /data/tmp.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();
                // Canonicalising resolves dot-dot segments and symbolic links, so an entry like
                // ../x.pdf resolves to the base's parent and is rejected.
                String entryPath = new File(baseDir, entryName).getCanonicalPath();
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                    throw new ReceiptException(String.format("Invalid zip entry: %s", entryName));
                }
            }
        } catch (IOException e) {
            throw new ReceiptException(e);
        }
    }

    /**
     * Creates a fresh API helper bound to the account and date for each file and returns its
     * success flag.
     */
    private boolean frontProxyDownload(String orgFileName, String accNo, LocalDate transDate,String ftpPath,String tempPath) {
        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
        return bankReceiptApiUtil.downloadReceiptFileWithPath(ftpPath, orgFileName,tempPath);
    }

    /**
     * Downloads orgFileName from ftpPath into destFolder over the channel opened once in doBiz.
     */
    private boolean ftpDownload(String destFolder, String orgFileName,String ftpPath, ChannelSftp sftp ) {
        return SFTPUtils.getInstance().downloadSingleFile(ftpPath, orgFileName, destFolder, sftp);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "XMB_DC_BankReceiptFetchList";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("获取厦门银行直联版回单文件列表。", "BankReceiptFetchListImpl_4", "ebg-receipt-banks-xmb-dc", new Object[0]);
    }




}
