/*
 * Describes the BOC_NET channel to the receipt framework: connection basics, bank identity and
 * flags, the service classes it offers, and the extra fields a bank login form shows. The
 * framework fills the template through baseConfigInit and metaDataInit. It finds the handles
 * through getBizImplClasses and builds input fields from the login config getters. Their keys
 * (termid, custid, cusopr, oprpwd, custType, conagrNo, isDownloadOverdueReconciliation) are the
 * EBConfigMark names that BOCNETCommConfig reads back. getDetailNoRule maps the framework's
 * match-rule slots to keys of the receipt JSON, which is the b2e0500 record stored by the
 * fetch-list and download handles.
 */
package kd.ebg.receipt.banks.boc.net;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.cache.CosmicConstants;
import kd.ebg.egf.common.constant.PropertiesOptions;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.boc.net.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.boc.net.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.boc.net.service.receipt.api.BankReceiptQueryImpl;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.BankReconciliationDownloadImpl;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.BankReconciliationFetchListImpl;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.api.BankBalanceReconciliationFeedBack;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.api.BankBalanceReconciliationFileNameQuery;
import kd.ebg.receipt.banks.boc.net.service.reconciliation.api.BankBalanceReconciliationQuery;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;

/**
 * Registers the BOC_NET (中银NET B2E) channel: receipts (b2e0500 list, files from the front end)
 * and bank statements (b2e0358 list, b2e0359 file name, b2e0360 balance feedback), statements per
 * bank login and agreement, not per account.
 */
public class BocNetMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    @Override
    public void baseConfigInit() {
        // BocNetUtils.downloadFile builds an https file URL only when the login's exchangeProtocol
        // parameter is HTTPS, and plain http otherwise.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        // BOCNETCommConfig.charset also defaults to UTF-8, and BocNetLoginImpl serialises the
        // login message with that config charset.
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        // The resource key BocNetMetaDataImpl_0 is reused for the description and the key names,
        // so all three always show the same text.
        setBankName(ResManager.loadKDString("中国银行", "BocNetMetaDataImpl_0", "ebg-receipt-banks-boc-net"));
        // The same ID appears in BOCNETCommConfig's @EBConfigMarkType, which ties those bank login
        // settings to this channel.
        setBankVersionID("BOC_NET");
        setBankShortName("BOC");
        setBankVersionName(ResManager.loadKDString("中国银行中银NET版", "BocNetMetaDataImpl_1", "ebg-receipt-banks-boc-net"));
        setDescription(ResManager.loadKDString("中国银行", "BocNetMetaDataImpl_0", "ebg-receipt-banks-boc-net"));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("中国银行", "BocNetMetaDataImpl_0", "ebg-receipt-banks-boc-net")));
        // Statements are asked for per agreement (conagrNo) of the login, not per account.
        setSupportReconciliation(true);
        setReconciliationOfAccNo(false);
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Receipt handles are chosen by their match(): BankReceiptFetchListImpl on task status
        // PROCESSING, BankReceiptDownloadImpl on DOWNLOADING. BankReceiptFetchListImpl also calls
        // BankReceiptQueryImpl directly through doBiz.
        return Lists.newArrayList(FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class,
                BankReceiptQueryImpl.class,
                BankReconciliationFetchListImpl.class,
                BankReconciliationDownloadImpl.class,
                BankBalanceReconciliationQuery.class,
                BankBalanceReconciliationFileNameQuery.class,
                BankBalanceReconciliationFeedBack.class);
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Five extra login fields whose keys equal BOCNETCommConfig's field names. Only oprpwd is
        // turned into a password field by set2password. Its value is sent as oprpwd in the b2e0001
        // login.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("termid",
                        new MultiLangEnumBridge("终端号", "BocNetMetaDataImpl_2", "ebg-receipt-banks-boc-net"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("custid",
                        new MultiLangEnumBridge("客户编号", "BocNetMetaDataImpl_3", "ebg-receipt-banks-boc-net"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("cusopr",
                        new MultiLangEnumBridge("操作用户", "BocNetMetaDataImpl_4", "ebg-receipt-banks-boc-net"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("oprpwd",
                        new MultiLangEnumBridge("操作用户密码", "BocNetMetaDataImpl_5", "ebg-receipt-banks-boc-net"), "", false, false)
                        .set2password(),
                BankLoginConfigUtil.getMlBankLoginConfig("custType",
                        new MultiLangEnumBridge("法人中银NET客户类型", "BocNetMetaDataImpl_6", "ebg-receipt-banks-boc-net"), "", false, true));
    }

    /**
     * receiptFileType OFD asks b2e0500 for OFD receipts; anything else gets PDF.
     */
    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // The stored values are the strings PDF and OFD, with PDF preselected. The fetch-list
        // handle takes each file's suffix from the bank's filename, not from this setting, and
        // falls back to .pdf.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("receiptFileType",
                new MultiLangEnumBridge("回单文件类型", "BocNetMetaDataImpl_7", "ebg-receipt-banks-boc-net"),
                Lists.newArrayList(new MultiLangEnumBridge("回单文件类型，默认PDF。", "BocNetMetaDataImpl_8", "ebg-receipt-banks-boc-net")),
                Lists.newArrayList("PDF", "OFD"),
                Lists.newArrayList(new MultiLangEnumBridge("PDF", "", "ebg-receipt-banks-boc-net"),
                        new MultiLangEnumBridge("OFD", "", "ebg-receipt-banks-boc-net")),
                "PDF", false, false, false));
    }

    /**
     * The statement switch, plus the monthly statement switch (on by default: BOC-NET statements
     * are monthly), the agreement number and whether statements that are not overdue are fetched.
     */
    @Override
    public List<BankLoginConfig> getReconciliationConfig() {
        // Starts from the template's statement fields and appends three more, so the list returned
        // by super must accept add.
        List<BankLoginConfig> configs = super.getReconciliationConfig();
        // Stored as the string true or false. The default true matches the bank issuing statements
        // monthly.
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig("isMonthReconciliation",
                new MultiLangEnumBridge("是否按月下载对账单", "BocNetMetaDataImpl_9", "ebg-receipt-banks-boc-net"),
                new MultiLangEnumBridge("中银NET对账单按月出具，默认按月下载。", "BocNetMetaDataImpl_10", "ebg-receipt-banks-boc-net"),
                Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                Lists.newArrayList("true", "false"), "true", false, false, false));
        // Free-text field with no default, read back through BOCNETCommConfig.getConagrNo for the
        // statement list query.
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig("conagrNo",
                new MultiLangEnumBridge("对账协议号", "BocNetMetaDataImpl_11", "ebg-receipt-banks-boc-net"), "", false, false));
        // Stored as true or false, default true. BOCNETCommConfig treats only the exact value
        // false as "overdue statements only".
        configs.add(BankLoginConfigUtil.getMlBankLoginConfig("isDownloadOverdueReconciliation",
                new MultiLangEnumBridge("是否下载全部对账单", "BocNetMetaDataImpl_12", "ebg-receipt-banks-boc-net"),
                new MultiLangEnumBridge("选择否时只下载逾期对账单。", "BocNetMetaDataImpl_13", "ebg-receipt-banks-boc-net"),
                Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                Lists.newArrayList("true", "false"), "true", false, false, false));
        return configs;
    }

    @Override
    public boolean showAchieveWay() {
        // Returning false hides the achieve-way choice for this channel.
        return false;
    }

    @Override
    public boolean isSupportTodayReceipt() {
        // Returning true allows receipts of the current day. The b2e0500 query always asks for a
        // single day, using the same start and end date.
        return true;
    }

    @Override
    public boolean isShowOFDSignConfig() {
        // Returning true shows the OFD signature settings, since receiptFileType may select OFD.
        return true;
    }

    /**
     * Match number fields of a b2e0500 record: 对方账号 toactn, 金额 amount, 借贷 cdflag, 回单号 insid.
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Only one rule set is returned, under the key receipt_default. The size 2 is just a
        // capacity hint.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(2);
        Map<String, String> receiptRuleMap = new HashMap<>(8);
        // Slots 0 to 5 of DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY are filled in order, so the array
        // needs at least six entries. toactn, amount, cdflag and insid are b2e0500 element names;
        // accNo and transDate are not.
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], "accNo");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], "toactn");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], "transDate");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], "amount");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], "cdflag");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], "insid");
        result.put("receipt_default", receiptRuleMap);
        return result;
    }
}
