/*
 * Describes one bank channel to the receipt framework: transport basics (HTTP, a timeout of 3, GBK
 * text), localized names, the service classes that run each receipt stage, extra login parameters,
 * and the field list behind receipt match numbers. Each method builds and returns fresh values.
 * The only shared state is the public static key name of the front-choice parameter.
 */
package kd.ebg.receipt.banks.bosh.dc;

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
import kd.ebg.receipt.banks.bosh.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.bosh.dc.service.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.bosh.dc.service.api.receipt.BankReceiptImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

public class BoshMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {


    /**
     * Key of the front-selection login parameter, registered with default "normal" in
     * getBankLoginExtraConfig.
     */
    public static String bankFrontChoose = "bankFront_choose";

    /**
     * The timeout unit is whatever the template defines. GBK is the charset set for this channel's
     * messages.
     */
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    /**
     * The key BoshMetaDataImpl_0 is reused for the bank name, the description and the single key
     * name, so editing that one translation changes all three.
     */
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("上海银行","BoshMetaDataImpl_0","ebg-receipt-banks-bosh-dc"));
        setBankVersionID("BOSH_DC");
        setBankShortName("BOSH");
        setBankVersionName(ResManager.loadKDString("上海银行直联版","BoshMetaDataImpl_1","ebg-receipt-banks-bosh-dc"));
        setDescription(ResManager.loadKDString("上海银行","BoshMetaDataImpl_0","ebg-receipt-banks-bosh-dc"));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("上海银行","BoshMetaDataImpl_0","ebg-receipt-banks-bosh-dc")));
    }

    /**
     * The fetch-list and download handlers each pick their own tasks in match(): fetch-list takes
     * PROCESSING tasks and download takes DOWNLOADING ones. BankReceiptImpl is also called
     * directly by the fetch-list stage when the old query interface is selected.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(FileReceiptImpl.class,
                BankReceiptDownloadImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptImpl.class);
    }

    /**
     * Login fields: signPort with an empty default, signProtocol defaulting to TCP, and the front
     * choice defaulting to "normal". The first call uses the overload with four strings and two
     * flags; the other two use three strings and three flags.
     */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("signPort", "", "", "", false, false), // 签名工具的端口号
                BankLoginConfigUtil.getBankLoginConfig("signProtocol", "", "TCP", true, false, false), // 通讯方式，默认TCP
                // 银企前置选择
                BankLoginConfigUtil.getBankLoginConfig(bankFrontChoose, "", "normal", false, false, false)
        );
    }

    /**
     * Registers the apsNoInterface choice with stored values "old" and "new", labelled with the
     * two interface names, and default "old". BankReceiptFetchListImpl switches to the paged
     * NewBankReceiptImpl only when the stored value contains "new".
     */
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("apsNoInterface",
                new MultiLangEnumBridge("回单码查询接口选择", "BoshMetaDataImpl_2", "ebg-receipt-banks-bosh-dc"),
                Lists.newArrayList(new MultiLangEnumBridge("回单码查询接口选择：", "BoshMetaDataImpl_3", "ebg-receipt-banks-bosh-dc"),
                        new MultiLangEnumBridge("1）MCAcctTxnRcrdQry1_1Op，默认选项；", "BoshMetaDataImpl_4", "ebg-receipt-banks-bosh-dc"),
                        new MultiLangEnumBridge("2）MCAcctTxnRcrdPageQry1_1Op，切换后通过新接口查询回单下载需要的回单码（ApsNo）；", "BoshMetaDataImpl_5", "ebg-receipt-banks-bosh-dc")),
                Lists.newArrayList("old", "new"),
                Lists.newArrayList(new MultiLangEnumBridge("MCAcctTxnRcrdQry1_1Op", "", "ebg-receipt-banks-bosh-dc"), new MultiLangEnumBridge("MCAcctTxnRcrdPageQry1_1Op", "", "ebg-receipt-banks-bosh-dc")),
                "old", false, false, false));
    }


    /**
     * An empty list means no batch sequence-ID creator is registered for this channel;
     * getDetailSeqIDClasses below does the same for detail IDs.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        return new BankBusinessConfig();
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }

    /**
     * Fills the first six slots of DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY, so that array must hold at
     * least six keys. "Amount" and "DbCrdtFlg" are the same keys the fetch stage reads from each
     * bank record, and that record is what it serializes into fileLink for the match-number step.
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(8);
        Map<String, String> receiptRuleMap = new HashMap<>(8);
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], "accNo"); //账号

        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], "e");  //分隔符

        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], "transDate");//交易日期

        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], "Amount");  //交易金额

        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], "DbCrdtFlg");  //借贷标识

        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], "serialNo");  //流水号

        // The rule is stored under "receipt_default" as the only entry of the returned map.
        result.put("receipt_default", receiptRuleMap);
        return result;
    }

}
