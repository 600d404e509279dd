package kd.ebg.receipt.banks.bochk.dc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.cache.CosmicConstants;
import kd.ebg.egf.common.constant.CertType;
import kd.ebg.egf.common.constant.PropertiesOptions;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.BankConfig;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.bochk.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.bochk.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;

/**
 * Registers the BOCHK_DC receipt channel: the bank's names, the front machine defaults (HTTPS,
 * UTF-8), the login parameters the messages need (bankUrl, customerId, userId, the PGP switch and the
 * PGP key's pass phrase), the customer's PGP private key, the fetch-list and download handles and
 * the receipt match rule.
 */
public class BochkDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    public static final String VERSION_ID = "BOCHK_DC";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTPS");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("中国银行（香港）", "BochkDcMetaDataImpl_0", "ebg-receipt-banks-bochk-dc"));
        setBankVersionID(VERSION_ID);
        setBankShortName("BOCHK");
        setBankVersionName(ResManager.loadKDString("中国银行（香港）直联版", "BochkDcMetaDataImpl_1", "ebg-receipt-banks-bochk-dc"));
        setDescription(ResManager.loadKDString("中国银行（香港）", "BochkDcMetaDataImpl_0", "ebg-receipt-banks-bochk-dc"));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("中国银行（香港）", "BochkDcMetaDataImpl_0", "ebg-receipt-banks-bochk-dc"),
                ResManager.loadKDString("中银香港", "BochkDcMetaDataImpl_2", "ebg-receipt-banks-bochk-dc")));
    }

    /**
     * The fetch-list handle serves PROCESSING tasks and the download handle DOWNLOADING tasks.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class);
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList(
                // Path (or whole URL) the messages are posted to.
                BankLoginConfigUtil.getMlBankLoginConfig("bankUrl",
                        new MultiLangEnumBridge("银行服务地址", "BochkDcMetaDataImpl_3", "ebg-receipt-banks-bochk-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("customerId",
                        new MultiLangEnumBridge("客户号", "BochkDcMetaDataImpl_4", "ebg-receipt-banks-bochk-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("userId",
                        new MultiLangEnumBridge("用户号", "BochkDcMetaDataImpl_5", "ebg-receipt-banks-bochk-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("is_need_pgp",
                        new MultiLangEnumBridge("回单文件是否PGP加密", "BochkDcMetaDataImpl_6", "ebg-receipt-banks-bochk-dc"),
                        new MultiLangEnumBridge("银行返回的回单文件内容经PGP加密时选是，需配置客户PGP私钥及其密码。", "BochkDcMetaDataImpl_7", "ebg-receipt-banks-bochk-dc"),
                        Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                        Lists.newArrayList("true", "false"),
                        "false", false, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("custom_pgp_private_key_ciper",
                        new MultiLangEnumBridge("客户PGP私钥密码", "BochkDcMetaDataImpl_8", "ebg-receipt-banks-bochk-dc"),
                        "", false, true, true));
    }

    /**
     * The customer's PGP private key, kept as a certificate of the bank login.
     */
    @Override
    public List<BankConfig> getBankConfig() {
        return Lists.newArrayList(new BankConfig("custom_pgp_private_key",
                ResManager.loadKDString("客户PGP私钥", "BochkDcMetaDataImpl_9", "ebg-receipt-banks-bochk-dc"),
                CertType.BANKLOGIN_CER.getType()));
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * Files come with the bank's reply, not over SFTP or the front-machine proxy.
     */
    @Override
    public boolean showAchieveWay() {
        return false;
    }

    /**
     * Account, date and the transaction reference (serialNo in the receipt JSON) make the match
     * number; the activity reply carries no opposite account, amount or debit/credit flag for the
     * receipt, so those parts read "e".
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(1);
        Map<String, String> receiptRuleMap = new HashMap<>(8);
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], "accNo");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], "e");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], "transDate");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], "e");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], "e");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], "serialNo");
        result.put("receipt_default", receiptRuleMap);
        return result;
    }
}
