package kd.ebg.receipt.common.framework.bank.meta;

import java.util.List;

/**
 * Base of the bank meta-data templates: the fields a bank plug-in fills in its metaDataInit
 * (names, version) and baseConfigInit (how the front machine is reached), and the switches the
 * templates ask when building the login configuration.
 */
public abstract class BankMetaDataInfo {

    protected String bankName;
    protected String bankVersionID;
    protected String bankShortName;
    protected String bankVersionName;
    protected String description;
    protected List<String> keyNames;

    /**
     * Front machine defaults shown in the login configuration: address and port are filled in per
     * login, so they start empty.
     */
    protected String host = "";
    protected String port = "";
    protected String protocol = "HTTP";
    protected int timeout = 3;
    protected String charset = "GBK";

    protected boolean isSupportReconciliation = false;
    protected boolean isReconciliationOfAccNo = false;
    protected boolean isBreakRemoveTodayDetail = false;
    protected boolean isSupportProxyDownload = false;

    /**
     * Sets names and version: setBankName, setBankVersionID, setBankShortName ...
     */
    public abstract void metaDataInit();

    /**
     * Sets protocol, timeout and charset of the front machine.
     */
    public abstract void baseConfigInit();

    /**
     * Whether the login offers the choice how receipt files are fetched (front-machine proxy or
     * SFTP). On by default.
     */
    public boolean showAchieveWay() {
        return true;
    }

    /**
     * Whether today's receipts can be fetched. Off by default.
     */
    public boolean isSupportTodayReceipt() {
        return false;
    }

    /**
     * Whether the login offers the OFD signature check switch. Off by default.
     */
    public boolean isShowOFDSignConfig() {
        return false;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public void setBankShortName(String bankShortName) {
        this.bankShortName = bankShortName;
    }

    public void setBankVersionName(String bankVersionName) {
        this.bankVersionName = bankVersionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKeyNames(List<String> keyNames) {
        this.keyNames = keyNames;
    }

    public void setExchangeProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setTimeOut(int timeout) {
        this.timeout = timeout;
    }

    public void setCharSet(String charset) {
        this.charset = charset;
    }

    public void setSupportReconciliation(boolean supportReconciliation) {
        isSupportReconciliation = supportReconciliation;
    }

    public void setReconciliationOfAccNo(boolean reconciliationOfAccNo) {
        isReconciliationOfAccNo = reconciliationOfAccNo;
    }
}
