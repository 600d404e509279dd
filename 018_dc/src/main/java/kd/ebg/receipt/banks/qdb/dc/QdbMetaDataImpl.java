/*
 * Registers one bank's receipt channel with the framework, which calls these overrides to read its
 * settings. Base config sets HTTP exchange, a timeout of 3 and the GB18030 charset, and metadata
 * init sets localized names and the version ID "QDB_DC". The same version ID string names the
 * backup folder used by BankReceiptFetchListImpl, one of the three service classes this file
 * lists. The class also declares one extra login field keyed by CifNo and one receipt match rule,
 * keeping no state beyond what the template setters store.
 */
package kd.ebg.receipt.banks.qdb.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.cache.CosmicConstants;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.qdb.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.qdb.dc.service.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

public class QdbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the extra login field built in getBankLoginExtraConfig, under which the customer
     * number is entered.
     */
    public static final String CifNo = "CifNo";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        // The charset is registered with the template, so text exchanged through it is encoded as
        // GB18030 rather than UTF-8.
        setCharSet("GB18030");
    }

    @Override
    public void metaDataInit() {
        // The bank name and the description load the same resource key, so they always show the
        // same localized text.
        setBankName(ResManager.loadKDString("青岛银行", "QdbMetaDataImpl_0",
                "ebg-receipt-banks-qdb-dc", new Object[0]));
        setBankVersionID("QDB_DC");
        setBankShortName("QDB");
        setBankVersionName(ResManager.loadKDString("青岛银行直联版", "QdbMetaDataImpl_1",
                "ebg-receipt-banks-qdb-dc", new Object[0]));
        setDescription(ResManager.loadKDString("青岛银行", "QdbMetaDataImpl_0",
                "ebg-receipt-banks-qdb-dc", new Object[0]));
        // An empty list: this bank declares no key names.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // These are the services the framework may dispatch to for this bank;
        // BankReceiptFetchListImpl queries details and saves receipt files.
        return Lists.newArrayList(FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list means no batch sequence ID creator is registered; detail creators below
        // are likewise empty.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is created on each call, so callers share no instance.
        return new BankBusinessConfig();
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Exactly one extra login field, keyed by CifNo, whose label uses the same resource key
        // for the loaded text and for the multi-language bridge.
        return Lists.newArrayList(BankLoginConfigUtil
                .getMlBankLoginConfig(
                        CifNo,
                        new MultiLangEnumBridge(
                                ResManager.loadKDString("客户号", "QdbMetaDataImpl_2",
                                        "ebg-receipt-banks-qdb-dc", new Object[0]), "QdbMetaDataImpl_2",
                                "ebg-receipt-banks-qdb-dc")));
    }


    //栏位一：账号；栏位二：对方账号；栏位三：交易日期；栏位四：交易金额；栏位五：借贷标志；栏位六：银行流水号；栏位七：交易码；栏位八：流水号；栏位九：柜员号
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Builds one rule, "receipt_default", inside a map whose expected size of 8 is only a
        // capacity hint.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(8);
        Map<String, String> receiptRuleMap = new HashMap<>(8);
        // Positions 0 to 5 of the shared match-rule key array map, in order, to the first six
        // detail fields in the column comment above.
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], "accNo");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], "oppositeAccNo");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], "transDate");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], "transferAmt");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], "onloanFlag");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], "orderFlowNo");
        // The three bank-specific fields use their own name as both key and value, since no shared
        // key exists for them.
        receiptRuleMap.put("ecTran", "ecTran");
        receiptRuleMap.put("SUBSEQ1", "SUBSEQ1");
        receiptRuleMap.put("tellerID", "tellerID");
        result.put("receipt_default", receiptRuleMap);

        return result;
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }

    @Override
    public boolean isSupportTodayReceipt() {
        return true;
    }
}
