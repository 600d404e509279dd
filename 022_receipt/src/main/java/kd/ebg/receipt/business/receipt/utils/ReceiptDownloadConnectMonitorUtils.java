/*
 * Tests and guards the saved receipt pickup connections. testConnect reads a monitor record, runs
 * either the front-proxy test or the SFTP test depending on its receipt way, and writes the
 * status, error text and time back through the repository. isMeetConditionDelete walks every
 * non-deleted bank login of the tenant and compares that login's pickup settings with the record.
 * Both set a temporary EBContext when they need one, and afterwards leave the thread's earlier
 * context in place.
 */
package kd.ebg.receipt.business.receipt.utils;

import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.service.bank.BankLoginService;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.constant.monitor.ReceiptPushWayEnum;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.model.monitor.ReceiptConnectMonitorInfo;
import kd.ebg.receipt.common.model.repository.monitor.ReceiptConnectMonitorRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

/**
 * Connection checks of the receipt file pickup (receipt_connect_monitor): the front-machine proxy
 * of a bank login, or a bank's SFTP server. A test stores its outcome on the monitor record:
 * monitor_status "1" connected, "0" failed, with the error and the test time.
 */
public class ReceiptDownloadConnectMonitorUtils {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptDownloadConnectMonitorUtils.class);

    public static final String MONITOR_STATUS_SUCCESS = "1";
    public static final String MONITOR_STATUS_FAIL = "0";

    private ReceiptConnectMonitorRepository getRepository() {
        return SpringContextUtil.getBean(ReceiptConnectMonitorRepository.class);
    }

    /**
     * A monitored connection may be deleted only while no bank login of the tenant fetches its
     * receipts through it; otherwise this throws a service exception naming the login.
     */
    public void isMeetConditionDelete(Long fid) {
        // A null id or an unknown record allows the deletion without any check.
        if (fid == null) {
            return;
        }
        ReceiptConnectMonitorInfo info = getRepository().findById(fid);
        if (info == null) {
            return;
        }
        // The tenant comes from the platform request context, not from EBContext.
        String customId = RequestContext.get().getTenantId();
        List<BankLogin> bankLogins = BankLoginService.getInstance().getNotDeleteByCustomId(customId);
        // The previous context is saved because each pass of the loop replaces it with a context
        // for the login being checked.
        EBContext oldContext = EBContext.getContext();
        try {
            for (BankLogin bankLogin : bankLogins) {
                String bankLoginId = bankLogin.getKey().getBankLoginId();
                String bankVersionId = bankLogin.getBankVersionId();
                EBContext.setContext(EBContext.builder().customID(customId).bankVersionID(bankVersionId)
                        .bankLoginID(bankLoginId).build());
                BankFtpProperties ftpProperties;
                try {
                    ftpProperties = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, bankLoginId);
                } catch (Throwable e) {
                    logger.info("读取前置机{}回单获取配置失败：{}", bankLoginId, e.getMessage());
                    continue;
                }
                // The first login that uses the record stops the loop with an exception, and the
                // finally block still restores the context.
                if (isUsedBy(info, ftpProperties)) {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                            "该连接正在被前置机“%s”用于获取回单文件，不能删除。", "ReceiptDownloadConnectMonitorUtils_0",
                            "ebg-receipt-business"), bankLoginId));
                }
            }
        } finally {
            // When no context existed before, the last per-login context is destroyed rather than
            // left on the thread.
            if (oldContext == null) {
                EBContext.destroy();
            } else {
                EBContext.setContext(oldContext);
            }
        }
    }

    private boolean isUsedBy(ReceiptConnectMonitorInfo info, BankFtpProperties ftpProperties) {
        // The record stores the way as a code, while the login settings store it as a description,
        // so each side is compared using its own form of the enum.
        String way = ftpProperties.getReceiptAchieveWay();
        if (Objects.equals(info.getReceipt_way(), ReceiptPushWayEnum.BANK_LOGIN.getCode())
                && Objects.equals(way, ReceiptPushWayEnum.BANK_LOGIN.getDesc())) {
            // Ports are compared as text, with the login's port passed through String.valueOf. A
            // record port of "8080" matches 8080, but " 8080" does not, and a null login port
            // becomes "null".
            return Objects.equals(info.getIp(), ftpProperties.getFrontProxyIP())
                    && Objects.equals(info.getPort(), String.valueOf(ftpProperties.getFrontProxyPort()));
        }
        if (Objects.equals(info.getReceipt_way(), ReceiptPushWayEnum.SFTP.getCode())
                && Objects.equals(way, ReceiptPushWayEnum.SFTP.getDesc())) {
            return Objects.equals(info.getIp(), ftpProperties.getBankFtpIP())
                    && Objects.equals(info.getPort(), String.valueOf(ftpProperties.getBankFtpPort()))
                    && Objects.equals(info.getUser(), ftpProperties.getUserName());
        }
        // Any other combination, such as ways the record and the login do not share, does not
        // count as a use.
        return false;
    }

    /**
     * Tests the monitored connection and stores the outcome. A failure is rethrown unless the test
     * runs unattended (isSchedule), where only the stored outcome tells of it.
     */
    public void testConnect(Long fid, boolean isSchedule) {
        ReceiptConnectMonitorRepository repository = getRepository();
        ReceiptConnectMonitorInfo info = fid == null ? null : repository.findById(fid);
        if (info == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("连接监控记录不存在。",
                    "ReceiptDownloadConnectMonitorUtils_1", "ebg-receipt-business"));
        }
        // When the thread has no context, one holding only the tenant id is created, and the
        // finally block destroys it.
        EBContext oldContext = EBContext.getContext();
        if (oldContext == null) {
            EBContext.setContext(EBContext.builder().customID(RequestContext.get().getTenantId()).build());
        }
        RuntimeException failure = null;
        try {
            if (Objects.equals(info.getReceipt_way(), ReceiptPushWayEnum.BANK_LOGIN.getCode())) {
                testFrontConnect(info.getIp(), info.getPort(), null);
            } else if (Objects.equals(info.getReceipt_way(), ReceiptPushWayEnum.SFTP.getCode())) {
                // A non-numeric stored port throws NumberFormatException here; it is caught below
                // and recorded as a failed test.
                testSftpConnect(info.getIp(), Integer.parseInt(info.getPort()), info.getUser(), info.getCipher(),
                        info.getPrivate_cert_path());
            } else {
                // An unknown way is also thrown inside the try, so it is stored as a failure like
                // any other.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的回单获取方式：%s。",
                        "ReceiptDownloadConnectMonitorUtils_2", "ebg-receipt-business"), info.getReceipt_way()));
            }
            info.setMonitor_status(MONITOR_STATUS_SUCCESS);
            info.setError_msg("");
        } catch (RuntimeException e) {
            failure = e;
        } catch (Exception e) {
            failure = new ReceiptException(e.getMessage(), e);
        } finally {
            if (oldContext == null) {
                EBContext.destroy();
            }
        }
        // The outcome is written after the temporary context is removed. The update runs on
        // success and on failure alike.
        if (failure != null) {
            logger.info("回单连接测试失败-方式：{}-{}:{}-原因：{}", info.getReceipt_way(), info.getIp(), info.getPort(),
                    failure.getMessage());
            info.setMonitor_status(MONITOR_STATUS_FAIL);
            // A failure without a message is recorded by its class name, for example
            // NullPointerException.
            String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            // The text is cut to 255 characters, so a 300-character message keeps its first 255.
            info.setError_msg(message.length() > 255 ? message.substring(0, 255) : message);
        }
        info.setMonitor_time(LocalDateTime.now());
        repository.update(info);
        // Unattended runs end quietly after the update. Interactive callers get the same exception
        // that was stored.
        if (failure != null && !isSchedule) {
            throw failure;
        }
    }

    /**
     * Asks the front proxy at ip:port to list frontProxyPath (its root when null). The address stays
     * in the current context's running params (front_proxy_ip, front_proxy_port), so requests to the
     * proxy that follow in this context go to it. Throws when the proxy cannot be reached or
     * answers with a failure.
     */
    public void testFrontConnect(String ip, String port, String frontProxyPath) {
        // When called from testConnect, a context already exists, so this method neither creates
        // nor destroys one.
        EBContext oldContext = EBContext.getContext();
        if (oldContext == null) {
            EBContext.setContext(EBContext.builder().customID(RequestContext.get().getTenantId()).build());
        }
        try {
            // Both values go in exactly as the caller gave them, so an empty ip or port reaches
            // the proxy request unchanged.
            RequestContextUtils.setRunningParam("front_proxy_ip", ip);
            RequestContextUtils.setRunningParam("front_proxy_port", port);
            // Empty name and suffix are passed along with the path. Only the answer code, not the
            // file list, decides success.
            Map<String, Object> paramsMap = Maps.newHashMapWithExpectedSize(4);
            paramsMap.put("name", "");
            paramsMap.put("frontProxyPath", frontProxyPath);
            paramsMap.put("suffix", "");
            BankReceiptRequest request = BankReceiptRequest.builder().paramsMap(paramsMap).build();
            BankReceiptResponseEB response = new FrontConnectTest().doBiz(request);
            // A null answer, or any code other than SUCCESS, is a failure even when the proxy was
            // reached.
            if (response == null || response.getCode() != BankReceiptResponseEB.ResultEnum.SUCCESS.getCode()) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("前置机代理%1$s:%2$s未返回文件列表。",
                        "ReceiptDownloadConnectMonitorUtils_3", "ebg-receipt-business"), ip, port));
            }
            logger.info("前置机代理连接测试成功-{}:{}", ip, port);
        } finally {
            if (oldContext == null) {
                EBContext.destroy();
            }
        }
    }

    /**
     * Opens and closes an SFTP session; throws when it cannot be opened.
     */
    public void testSftpConnect(String ip, int port, String user, String password, String certPath) throws Exception {
        // sftp stays null when connect throws, and close is then given null in the finally block.
        ChannelSftp sftp = null;
        try {
            sftp = connect(ip, port, user, password, certPath);
            logger.info("SFTP连接测试成功-{}:{}-{}", ip, port, user);
        } finally {
            SFTPUtils.getInstance().close(sftp);
        }
    }

    /**
     * An open SFTP channel; the caller closes it with SFTPUtils.close.
     */
    public ChannelSftp connect(String ip, int port, String user, String password, String certPath) throws Exception {
        // Port, password and certificate path are passed on unchecked; only ip and user are
        // required here.
        if (EBGStringUtils.isEmpty(ip) || EBGStringUtils.isEmpty(user)) {
            throw new ReceiptException(ResManager.loadKDString("SFTP服务器IP或用户名为空。",
                    "ReceiptDownloadConnectMonitorUtils_4", "ebg-receipt-business"));
        }
        return SFTPUtils.getInstance().connect(ip, port, user, password, certPath);
    }
}
