/*
 * Opens, checks, uses and closes SFTP channels through JSch for fetching files from a bank server.
 * getSftp loads the bank's FTP settings for a login id and checks host, port and user name. It
 * then passes them to connect, which builds a session and opens an sftp channel, and turns any
 * failure into a ConnectionException with a localized message. The caller owns the returned
 * ChannelSftp and passes it to the listing, size and download helpers, then finally to close,
 * which disconnects the session and the channel. One lazily created instance is shared through
 * getInstance.
 */
package kd.ebg.receipt.common.framework.receipt.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.constant.RetryErrorEnum;
import kd.ebg.receipt.common.framework.receipt.exception.ConnectionException;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public class SFTPUtils {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SFTPUtils.class);
    /**
     * Created on first use by getInstance; that method is synchronized, so concurrent first calls
     * still produce a single instance.
     */
    private static SFTPUtils instance = null;

    private String bankLoginId;

    @SdkDeprecated
    public synchronized static SFTPUtils getInstance() {
        if (instance == null) {
            instance = new SFTPUtils();
        }
        return instance;
    }

    private SFTPUtils() {
    }

    public boolean isAbort(ChannelSftp sftp) {
        return !isWorking(sftp);
    }

    /**
     * A channel counts as working only when it is non-null, connected and not closed. isAbort is
     * the negation, and close uses this test, so it skips a null or already closed channel.
     */
    public boolean isWorking(ChannelSftp sftp) {
        if (sftp == null || !sftp.isConnected() || sftp.isClosed()) {
            return false;
        }
        return true;
    }

    public void setBankLoginId(String loginId) {
        this.bankLoginId = loginId;
    }

    @SdkDeprecated
    public ChannelSftp getSftp() {
        // Takes the login id from the current EBContext.
        return getSftp(EBContext.getContext().getBankLoginID());
    }

    public ChannelSftp getSftp(String loginId) {
        ChannelSftp sftp = null;
        try {
            BankFtpProperties ftpProperties;
            // An empty login id loads the default FTP configuration instead of one keyed by that
            // login.
            if (EBGStringUtils.isEmpty(loginId)) {
                ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class);
            } else {
                ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, loginId);
            }
            if (EBGStringUtils.isEmpty(ftpProperties.getBankFtpIP())) {
                throw new ReceiptException(RetryErrorEnum.BANK_FTP_IP_IS_EMPTY.getMsg());
            }

            // A port of 0 is treated as not configured.
            if (ftpProperties.getBankFtpPort() == 0) {
                throw new ReceiptException(RetryErrorEnum.BANK_FTP_PORT_IS_EMPTY.getMsg());
            }

            if (EBGStringUtils.isEmpty(ftpProperties.getUserName())) {
                throw new ReceiptException(RetryErrorEnum.FTP_USER_NAME_IS_EMPTY.getMsg());
            }

            sftp = connect(ftpProperties.getBankFtpIP(), ftpProperties.getBankFtpPort(),
                    ftpProperties.getUserName(), ftpProperties.getPassword(), ftpProperties.getCertPath());
            logger.info("建立SFTP连接成功。");
            return sftp;
        } catch (Exception e) {
            String msg = ResManager.loadKDString("SFTP服务异常：", "SFTPUtils_0","ebg-receipt-common");
            // Matching ignores case. A JSch "Auth fail" message selects the account and password
            // hint, and "Connection refused" selects the IP and port hint. Anything else appends
            // the raw message to the generic prefix.
            if (e.getMessage().toLowerCase().contains("auth fail")) {
                msg = ResManager.loadKDString("建立SFTP连接发生异常：登录验证失败，请检查配置的SFTP的账号和密码是否正确。", "SFTPUtils_1","ebg-receipt-common");
            } else if (e.getMessage().toLowerCase().contains("connection refused")) {
                msg = ResManager.loadKDString("建立SFTP连接发生异常：登录验证失败，请检查配置SFTP的IP和端口是否正确。", "SFTPUtils_2","ebg-receipt-common");
            } else {
                msg += e.getMessage();
            }
            logger.info(msg, e);
            throw new ConnectionException(msg, e.getCause());
        }

    }

    public ChannelSftp connect(String host, int port, String username, String ftpPassword, String ftpCertPath) throws Exception {
        ChannelSftp sftp = null;
        try {
            JSch jsch = new JSch();
            logger.info("准备建立FTP连接。");
            // The key file is added when a cert path is set, and the password is set when one is
            // present, so both can be offered to the server.
            if (!EBGStringUtils.isEmpty(ftpCertPath)) {
                jsch.addIdentity(ftpCertPath);
            }
            Session session = jsch.getSession(username, host, port);
            // The session timeout and the channel connect wait are both 60000 ms, that is 60
            // seconds.
            session.setTimeout(60000);

            Properties config = new Properties();
            config.setProperty("StrictHostKeyChecking", "no");

            session.setConfig(config);
            if (!EBGStringUtils.isEmpty(ftpPassword)) {
                session.setPassword(ftpPassword);
            }

            session.connect();

            Channel channel = session.openChannel("sftp");
            channel.connect(60000);

            sftp = (ChannelSftp) channel;
            logger.info("Connected to " + host + ".");
        } catch (Exception e) {
            logger.error("SFTP服务异常:建立FTP连接出错。", e);
            throw e;
        }
        return sftp;
    }

    @SdkDeprecated
    public void close(ChannelSftp sftp) {
        try {
            if (isWorking(sftp)) {
                // The session is disconnected before the channel. Errors are only logged, so close
                // never throws.
                clear(sftp.getSession());
                sftp.disconnect();
            }
            logger.info("关闭sftp连接成功");
        } catch (Exception e) {
            logger.error("sftp.disconnect()-关闭SFTP连接出错", e);
        }
    }

    @SdkDeprecated
    public boolean downloadSingleFile(String directory, String downloadFile, String saveFile, ChannelSftp sftp) {
        try {
            if (!EBGStringUtils.isEmpty(directory)) {
                logger.info("切换到ftp目录：" + directory);
                // cd changes the channel's working directory, and the change stays in effect for
                // later calls on the same channel.
                sftp.cd(directory);
            }
            File file = FileCommonUtils.getFileByPath(saveFile);
            // A save path that does not yet exist is created as a directory before the transfer.
            if (!file.exists()) {
                file.mkdirs();
            }
            sftp.get(downloadFile, saveFile);
            logger.info("下载文件" + downloadFile + "到" + saveFile + "成功");
            return true;
        } catch (SftpException e) {
            logger.error("下载文件" + downloadFile + "失败：", e);
            throw new ReceiptException(String.format(
                    ResManager.loadKDString("SFTP服务异常：%s。", "SFTPUtils_4","ebg-receipt-common"), e.getMessage()),
                    e);
        }
    }

    public Vector listFiles(String directory, ChannelSftp sftp) throws SftpException {
        return sftp.ls(directory);
    }

    public Vector listFile(String directory, String fileName, ChannelSftp sftp) {
        if (!EBGStringUtils.isEmpty(directory)) {
            // Joins with exactly one slash: "/in" or "/in/" plus "a.txt" both give "/in/a.txt". An
            // empty directory leaves the name as given, so ls resolves it against the channel's
            // current directory.
            fileName = directory.endsWith("/") ? directory + fileName : directory + "/" + fileName;
        }
        logger.info("SFTP遍历文件目录：{}", fileName);
        try {
            return sftp.ls(fileName);
        } catch (Exception e) {
            throw new ReceiptException(ResManager.loadKDString("SFTP服务异常:", "SFTPUtils_3","ebg-receipt-common"), e);
        }
    }

    public boolean isDirExist(String directory, ChannelSftp sftp) {
        try {
            // Any error, such as a missing path, yields false instead of an exception.
            return sftp.lstat(directory).isDir();
        } catch (Exception e) {
            return false;
        }
    }

    public long getFileSize(String fileName, ChannelSftp sftp) throws SftpException {
        return getFileSize("", fileName, sftp);
    }

    public long getFileSize(String directory, String fileName, ChannelSftp sftp) throws SftpException {
        long size = 0;
        // Listing errors come out of listFile as a ReceiptException, not as SftpException.
        Vector files = listFile(directory, fileName, sftp);
        // Uses the first entry of the listing; a listing with no entries gives a size of 0.
        if (files.size() != 0) {
            ChannelSftp.LsEntry file = (ChannelSftp.LsEntry) files.get(0);
            size = file.getAttrs().getSize();
        }
        return size;
    }

    private void clear(Session session) {
        if (session != null && session.isConnected()) {
            session.disconnect();
        }
    }
}
