/*
 * Runs the download step of a receipt task. For each stored detail, it reuses a file that is
 * already uploaded or already in the backup folder; otherwise it fetches the bank file over SFTP
 * or through the front proxy and renames it to the detail's file name. doBiz drives the loop and
 * opens at most one SFTP channel, which every download call shares and which is closed in finally.
 * download reads the file link written by BankReceiptFetchListImpl, keeps both file names inside
 * the backup folder, and builds remote directories with joinPath. Each detail returned carries a
 * receipt JSON from buildReceiptJson.
 */
package kd.ebg.receipt.banks.gsb.dc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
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
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * 回单下载阶段（DOWNLOADING）：按列表阶段记下的银行文件路径和文件名，通过 SFTP（receipt_achieve_way = sftp）
 * 或前置机代理（bank_login）取回文件，改名为明细文件名。银行路径接在配置的 SFTP 子路径或代理文件保存路径之后。
 * 只返回文件已就位（或已上传）的明细，返回条数少于已存明细时任务会重试。
 */
public class BankReceiptDownloadImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownloadImpl.class);

    /**
     * The two achieve-way values this class handles. With any other configured value, download
     * sets no success flag, so every file not already present gives false.
     */
    private static final String SFTP = "sftp";
    private static final String BANK_LOGIN = "bank_login";

    /**
     * Set by init from the Spring context; doBiz calls init first, so the field is filled before
     * any lookup.
     */
    public DownloadListDetailService downloadListDetailService;

    @Override
    public void init(BankReceiptHandleRequest request) {
        downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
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
        // Only DOWNLOADING tasks match; a null request or a null status never matches.
        return status == TaskStatus.DOWNLOADING.getId();
    }

    @Override
    public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest request) {
        init(request);
        String accNo = request.getAccNo();
        LocalDate transDate = request.getTransDate();
        // Backup folder for this bank version, account and date. Files are saved here and the
        // existence checks look here, so a file kept from an earlier run counts as ready without
        // another fetch.
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate(request.getBankVersionId(), accNo, LocalDateUtil.formatDate(transDate));
        // Settings of the task's bank login supply the achieve way, the SFTP path and the front
        // proxy path.
        BankFtpProperties bankFtpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, request.getBankLoginId());
        String achieveWay = bankFtpProperties.getReceiptAchieveWay();
        // Details that the list step saved for this task, found by the task id.
        List<DownloadListDetail> details = downloadListDetailService.selectByRefId(request.getTaskId());
        List<DownloadListDetail> result = new ArrayList<>(details.size());
        ChannelSftp sftp = null;
        try {
            for (DownloadListDetail detail : details) {
                File target = FileCommonUtils.getFileByPath(bakFilePath + File.separator + detail.getFileName());
                // A detail needs no fetch when its upload already succeeded or its target file
                // already exists under the detail's name.
                boolean ready = detail.getUploadFlag() == UploadStatusEnum.UPLOAD_SUCCESS.getId() || target.exists();
                if (!ready) {
                    // The channel is opened only when the first missing file needs SFTP, then
                    // reused for the rest; for bank_login it stays null and download ignores it.
                    if (SFTP.equals(achieveWay) && sftp == null) {
                        sftp = SFTPUtils.getInstance().getSftp(request.getBankLoginId());
                    }
                    ready = download(detail, bakFilePath, accNo, transDate, bankFtpProperties, sftp);
                }
                // Details whose file could not be fetched are dropped here, so the result can be
                // shorter than the stored list.
                if (ready) {
                    detail.setReceiptJson(buildReceiptJson(accNo, transDate, detail.getFileLink()));
                    result.add(detail);
                }
            }
        } finally {
            // Closing in finally releases the channel even if an exception escapes the loop, for
            // example from buildReceiptJson parsing a malformed link.
            if (sftp != null) {
                SFTPUtils.getInstance().close(sftp);
            }
        }
        logger.info(">>>>>>>>>甘肃银行-{}-{}-已下载回单数量：{}/{}", accNo, transDate, result.size(), details.size());
        return BankReceiptHandleResponseEB.success(result);
    }

    /**
     * 取回一个文件并改名；任何异常都记日志并返回 false。
     */
    public boolean download(DownloadListDetail detail, String bakFilePath, String accNo, LocalDate transDate,
                            BankFtpProperties bankFtpProperties, ChannelSftp sftp) {
        try {
            // The link is the JSON holding FilePath, FileName and TrsJnlNo; any parse failure or
            // missing link ends in the catch below and returns false.
            JSONObject fileLink = JSON.parseObject(detail.getFileLink());
            String bankFileName = fileLink.getString(BankReceiptFetchListImpl.FILE_NAME);
            String bankFilePath = fileLink.getString(BankReceiptFetchListImpl.FILE_PATH);
            String newFileName = detail.getFileName();
            // Both the bank's name and the detail name must resolve strictly inside the backup
            // folder. A name such as ../x, or one that normalizes to the folder itself, is refused
            // before anything is written.
            if (EBGStringUtils.isEmpty(bankFileName) || !isInsideFolder(bakFilePath, bankFileName) || !isInsideFolder(bakFilePath, newFileName)) {
                logger.error("回单文件名无效：" + bankFileName + ", " + newFileName);
                return false;
            }
            boolean isSuccess = false;
            String achieveWay = bankFtpProperties.getReceiptAchieveWay();
            if (SFTP.equals(achieveWay)) {
                // An empty configured SFTP path means the root, so a bank path "gsb" becomes
                // "/gsb" through joinPath.
                String base = EBGStringUtils.isEmpty(bankFtpProperties.getFtpPath()) ? "/" : bankFtpProperties.getFtpPath();
                isSuccess = SFTPUtils.getInstance().downloadSingleFile(joinPath(base, bankFilePath), bankFileName, bakFilePath, sftp);
            } else if (BANK_LOGIN.equals(achieveWay)) {
                BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
                // The bank path goes under the front proxy path; if the proxy path is empty,
                // joinPath returns the bank path unchanged.
                String dir = joinPath(bankFtpProperties.getFrontProxyPath(), bankFilePath);
                isSuccess = bankReceiptApiUtil.downloadReceiptFileWithPath(dir, bankFileName, bakFilePath);
            }
            // Files are saved under the bank's own name first, so success needs both the returned
            // flag and that file on disk.
            File saveFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + bankFileName);
            if (!isSuccess || !saveFile.exists()) {
                return false;
            }
            // The file is renamed only when the names differ, and the final existence check on the
            // detail's name decides the result.
            if (!bankFileName.equals(newFileName)) {
                FileCommonUtils.moveFile(saveFile, bakFilePath, newFileName);
            }
            return FileCommonUtils.getFileByPath(bakFilePath + File.separator + newFileName).exists();
        } catch (Throwable e) {
            logger.error("回单文件下载失败：" + detail.getFileName(), e);
            return false;
        }
    }

    /**
     * 配置的根路径接上银行返回的路径，例如 ("/", "/gsb/20240501") 得到 "/gsb/20240501"，
     * ("/download", "gsb") 得到 "/download/gsb"；任一为空时取另一个。
     */
    public static String joinPath(String base, String path) {
        if (EBGStringUtils.isEmpty(path)) {
            return base;
        }
        // An empty base or "/" keeps the path as given, except that "/" adds a leading slash:
        // ("/", "gsb") gives "/gsb", while ("", "gsb") stays "gsb".
        if (EBGStringUtils.isEmpty(base) || "/".equals(base)) {
            return path.startsWith("/") || EBGStringUtils.isEmpty(base) ? path : "/" + path;
        }
        // One trailing slash of the base and one leading slash of the path are dropped before
        // joining with a single "/", so ("/download/", "/gsb") gives "/download/gsb".
        String left = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        String right = path.startsWith("/") ? path.substring(1) : path;
        return left + "/" + right;
    }

    /**
     * 银行账号、yyyyMMdd 日期和银行流水号，供回单匹配规则取值。
     */
    public static String buildReceiptJson(String accNo, LocalDate transDate, String fileLink) {
        JSONObject json = new JSONObject();
        json.put("accNo", accNo);
        json.put("transDate", transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        // The journal number is added only when the link starts with "{"; otherwise the JSON holds
        // just the account and the date.
        if (EBGStringUtils.isNotEmpty(fileLink) && fileLink.trim().startsWith("{")) {
            json.put(BankReceiptFetchListImpl.TRS_JNL_NO, JSON.parseObject(fileLink).getString(BankReceiptFetchListImpl.TRS_JNL_NO));
        }
        return json.toJSONString();
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments collapse before the test.
     * Path.startsWith compares whole name elements, so a sibling folder such as bak2 does not pass
     * as inside bak; for example, base "/bak" with name "../x" gives "/x" and fails.
     */
    private static boolean isInsideFolder(String baseDir, String name) {
        Path base = Paths.get(baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(baseDir + File.separator + name).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "GSB_DC_BankReceiptDownload";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("回单文件下载。", "BankReceiptDownloadImpl_0", "ebg-receipt-banks-gsb-dc", new Object[0]);
    }
}
