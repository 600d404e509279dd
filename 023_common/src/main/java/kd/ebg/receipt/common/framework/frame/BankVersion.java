/*
 * Mutable holder for one bank version. Each field is set through its own setter after
 * construction, with no checks, and stays null, 0 or false until then. Several fields mirror
 * values also held in the BankVersionMetaInfo, such as the id, name, count and reconciliation
 * flags, yet each is set separately, so they match only if the caller copies them. Bank uses the
 * version id to decide which held version a new one replaces.
 */
package kd.ebg.receipt.common.framework.frame;

import java.util.List;
import java.util.Map;

import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.egf.common.model.bank.BankConfig;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.properties.PropertyConfig;
import kd.ebg.receipt.common.framework.properties.PropertyConfigItem;

/**
 * One loaded bank version as BankBundleManager builds it from a bank plug-in: its meta data,
 * configuration and the map from business interface to the plug-in classes implementing it.
 */
public class BankVersion {

    /**
     * Identity within a Bank: Bank.addBankVersion drops a held version whose id equals this one
     * before adding it. A null id never matches, so two versions with null ids are both kept.
     */
    private String bankVersionID;
    private String bankVersionName;
    private String bankName;
    private BankVersionMetaInfo bankVersionMetaInfo;
    /**
     * Not taken from bankVersionMetaInfo here, so the meta info's getConcurrentCount may differ
     * unless the caller sets both alike.
     */
    private int concurrentCount;
    private List<BankLoginConfig> bankLoginConfigs;
    private List<BankConfig> bankConfigs;
    private List<Class<? extends IBankService>> bizImplClasses;
    private List<Class<? extends IBankBatchSeqIDCreator>> batchSeqIDClasses;
    private List<Class<? extends IBankDetailSeqIDCreator>> detailSeqIDClasses;
    private PropertyConfig propertyConfig;
    private List<PropertyConfigItem> bankPropertyFunItems;
    private boolean available;
    private boolean showInJdy;
    private boolean supportReconciliation;
    private boolean reconciliationOfAccNo;
    private boolean breakRemoveTodayDetail;
    // business interface -> implementation classes of this version
    private Map<Class<? extends IBankServiceDesc>, List<Class<? extends IBankService>>> implMap;

    public String getBankVersionID() {
        return bankVersionID;
    }

    /**
     * Changing the id after the version sits in a Bank changes which later version addBankVersion
     * treats as its replacement.
     */
    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankVersionName() {
        return bankVersionName;
    }

    public void setBankVersionName(String bankVersionName) {
        this.bankVersionName = bankVersionName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public BankVersionMetaInfo getBankVersionMetaInfo() {
        return bankVersionMetaInfo;
    }

    /**
     * Does not update bankVersionID, bankVersionName or the flags from the given meta info.
     */
    public void setBankVersionMetaInfo(BankVersionMetaInfo bankVersionMetaInfo) {
        this.bankVersionMetaInfo = bankVersionMetaInfo;
    }

    public void setConcurrentCount(int concurrentCount) {
        this.concurrentCount = concurrentCount;
    }

    public void setBankLoginConfigs(List<BankLoginConfig> bankLoginConfigs) {
        this.bankLoginConfigs = bankLoginConfigs;
    }

    public void setBankConfigs(List<BankConfig> bankConfigs) {
        this.bankConfigs = bankConfigs;
    }

    public void setBizImplClasses(List<Class<? extends IBankService>> bizImplClasses) {
        this.bizImplClasses = bizImplClasses;
    }

    /**
     * Returns the list as stored, not a copy; it is null until set.
     */
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return batchSeqIDClasses;
    }

    public void setBatchSeqIDClasses(List<Class<? extends IBankBatchSeqIDCreator>> batchSeqIDClasses) {
        this.batchSeqIDClasses = batchSeqIDClasses;
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return detailSeqIDClasses;
    }

    public void setDetailSeqIDClasses(List<Class<? extends IBankDetailSeqIDCreator>> detailSeqIDClasses) {
        this.detailSeqIDClasses = detailSeqIDClasses;
    }

    public void setPropertyConfig(PropertyConfig propertyConfig) {
        this.propertyConfig = propertyConfig;
    }

    public void setBankPropertyFunItems(List<PropertyConfigItem> bankPropertyFunItems) {
        this.bankPropertyFunItems = bankPropertyFunItems;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setShowInJdy(boolean showInJdy) {
        this.showInJdy = showInJdy;
    }

    /**
     * The three flags below are plain booleans that default to false and are not derived from the
     * meta info's flags of the same names.
     */
    public boolean isSupportReconciliation() {
        return supportReconciliation;
    }

    public void setSupportReconciliation(boolean supportReconciliation) {
        this.supportReconciliation = supportReconciliation;
    }

    public boolean isReconciliationOfAccNo() {
        return reconciliationOfAccNo;
    }

    public void setReconciliationOfAccNo(boolean reconciliationOfAccNo) {
        this.reconciliationOfAccNo = reconciliationOfAccNo;
    }

    public boolean isBreakRemoveTodayDetail() {
        return breakRemoveTodayDetail;
    }

    public void setBreakRemoveTodayDetail(boolean breakRemoveTodayDetail) {
        this.breakRemoveTodayDetail = breakRemoveTodayDetail;
    }

    /**
     * Returns the stored map itself, so a caller adding or removing entries changes this version's
     * interface-to-class mapping. It is null until setImplMap is called.
     */
    public Map<Class<? extends IBankServiceDesc>, List<Class<? extends IBankService>>> getImplMap() {
        return implMap;
    }

    /**
     * Stores the given map without copying, so later changes by whoever built it show through
     * getImplMap.
     */
    public void setImplMap(Map<Class<? extends IBankServiceDesc>, List<Class<? extends IBankService>>> implMap) {
        this.implMap = implMap;
    }
}
