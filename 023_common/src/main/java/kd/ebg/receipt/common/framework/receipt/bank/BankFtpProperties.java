/*
 * Holds the settings for fetching bank receipts: the retrieval way, the optional front proxy
 * address, port, protocol and path, the bank FTP host, port, path, credentials and key path, and
 * two string flags. Each field carries an EBConfigMark giving its config name, data type and
 * default. The class-level EBConfigMarkType ties the set to the BANKFTP config type and the
 * version ID "bankloginftp". Most members are plain accessors; only getCertPath computes its
 * result, resolving the stored path against the current bank login taken from EBContext.
 */
package kd.ebg.receipt.common.framework.receipt.bank;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigDataType;
import kd.ebg.receipt.common.framework.receipt.constant.ConfigType;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMark;
import kd.ebg.receipt.common.framework.receipt.mark.EBConfigMarkType;
import kd.ebg.receipt.common.utils.PrivateCertUtils;
import kd.sdk.annotation.SdkDeprecated;

@EBConfigMarkType(configType = ConfigType.BANKFTP, bankVersionID = "bankloginftp")
public class BankFtpProperties {


    //回单获取方式：bank_login 或 sftp
    @EBConfigMark(name = "receipt_achieve_way", dataType = ConfigDataType.OPTON, optionValues = {"bank_login", "sftp"}, defaultValue = "bank_login", required = true)
    private String receiptAchieveWay;

    /**
     * The proxy settings default to empty, so a blank IP means no proxy value was configured,
     * while the protocol falls back to "http".
     */
    @EBConfigMark(name = "front_proxy_ip", defaultValue = "")
    private String frontProxyIP;
    /**
     * The port fields are boxed Integers, so they read as null when never populated and must be
     * checked before unboxing.
     */
    @EBConfigMark(name = "front_proxy_port", defaultValue = "")
    private Integer frontProxyPort;
    @EBConfigMark(name = "front_proxy_protocol", defaultValue = "http")
    private String frontProxyProtocol;

    /**
     * The bank FTP fields have no default and are not marked required, so any of them may be null
     * when read.
     */
    @EBConfigMark(name = "bank_ftp_ip")
    private String bankFtpIP;
    @EBConfigMark(name = "bank_ftp_port")
    private Integer bankFtpPort;
    @EBConfigMark(name = "ftp_path")
    private String ftpPath;// the file path
    @EBConfigMark(name = "ftp_user_name")
    private String userName;
    /**
     * Marked with the PASSWORD data type, but getPassword returns the field exactly as stored.
     */
    @EBConfigMark(name = "ftp_password", dataType = ConfigDataType.PASSWORD)
    private String password;
    @EBConfigMark(name = "ftp_cert_path")
    private String certPath;
    @EBConfigMark(name = "front_proxy_path", defaultValue = "")
    private String frontProxyPath;
    //是否支持拉取当日回单
    @EBConfigMark(defaultValue = "false", name = "is_support_today_receipt")
    private String isSupportTodayReceipt;
    //是否支持批量推送回单
    @EBConfigMark(defaultValue = "false", name = "is_support_batch_push_receipt")
    private String isSupportBatchPushReceipt;

    @SdkDeprecated
    public String getReceiptAchieveWay() {
        return receiptAchieveWay;
    }

    public void setReceiptAchieveWay(String receiptAchieveWay) {
        this.receiptAchieveWay = receiptAchieveWay;
    }

    @SdkDeprecated
    public String getBankFtpIP() {
        return bankFtpIP;
    }

    public void setBankFtpIP(String bankFtpIP) {
        this.bankFtpIP = bankFtpIP;
    }

    @SdkDeprecated
    public Integer getBankFtpPort() {
        return bankFtpPort;
    }

    public void setBankFtpPort(Integer bankFtpPort) {
        this.bankFtpPort = bankFtpPort;
    }

    @SdkDeprecated
    public String getFtpPath() {
        return ftpPath;
    }

    public void setFtpPath(String ftpPath) {
        this.ftpPath = ftpPath;
    }

    @SdkDeprecated
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A non-empty path is not returned as stored. It is passed to PrivateCertUtils together with
     * the current bank login ID and a file name built from that ID, and the helper's result is
     * returned; for example, login "L1" gives "L1_private.ppk". A null or empty path comes back
     * unchanged. The bank login ID is read only in the non-empty case.
     */
    public String getCertPath() {

        if (StringUtils.isNotEmpty(certPath)) {
            String bankLoginId = EBContext.getContext().getBankLoginID();
            String fileName = bankLoginId + "_private.ppk";
            return PrivateCertUtils.getPrivatePath("ftp_cert_path", bankLoginId, certPath, fileName);
        }

        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    @SdkDeprecated
    public String getFrontProxyPath() {
        return frontProxyPath;
    }

    public void setFrontProxyPath(String frontProxyPath) {
        this.frontProxyPath = frontProxyPath;
    }


    @SdkDeprecated
    public String getFrontProxyIP() {
        return frontProxyIP;
    }

    public void setFrontProxyIP(String frontProxyIP) {
        this.frontProxyIP = frontProxyIP;
    }

    @SdkDeprecated
    public Integer getFrontProxyPort() {
        return frontProxyPort;
    }

    public void setFrontProxyPort(Integer frontProxyPort) {
        this.frontProxyPort = frontProxyPort;
    }


    /**
     * Returns the raw string, "false" by default per its mark, not a boolean.
     * setSupportTodayReceipt and setIsSupportTodayReceipt both write this same field.
     */
    public String isSupportTodayReceipt() {
        return isSupportTodayReceipt;
    }

    public void setSupportTodayReceipt(String supportTodayReceipt) {
        isSupportTodayReceipt = supportTodayReceipt;
    }

    /**
     * Same pattern as the today flag: a string value, reachable through two accessor pairs that
     * share one field.
     */
    public String isSupportBatchPushReceipt() {
        return isSupportBatchPushReceipt;
    }

    public void setSupportBatchPushReceipt(String batchPushReceipt) {
        isSupportBatchPushReceipt = batchPushReceipt;
    }

    @SdkDeprecated
    public String getFrontProxyProtocol() {
        return frontProxyProtocol;
    }

    public void setFrontProxyProtocol(String frontProxyProtocol) {
        this.frontProxyProtocol = frontProxyProtocol;
    }

    /**
     * Reads the same field as isSupportTodayReceipt(). Because it uses the get prefix, JavaBeans
     * tools see a property named isSupportTodayReceipt here, while the String-returning is-method
     * is not a bean getter.
     */
    public String getIsSupportTodayReceipt() {
        return isSupportTodayReceipt;
    }

    public void setIsSupportTodayReceipt(String supportTodayReceipt) {
        isSupportTodayReceipt = supportTodayReceipt;
    }

    /**
     * Bean-style alias of isSupportBatchPushReceipt(); setting through either setter changes what
     * both getters return.
     */
    public String getIsSupportBatchPushReceipt() {
        return isSupportBatchPushReceipt;
    }

    public void setIsSupportBatchPushReceipt(String batchPushReceipt) {
        isSupportBatchPushReceipt = batchPushReceipt;
    }
}
