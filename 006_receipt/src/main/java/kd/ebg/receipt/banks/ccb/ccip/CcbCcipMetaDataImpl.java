/*
 * Describes version CCB_CCIP to the framework. It gives the base exchange settings (HTTP, GBK),
 * the bank names, the handle classes FileReceiptImpl, BankReceiptFetchListImpl and
 * BankReceiptDownloadImpl, and the login settings those handles read: customer number, operator
 * and password for the message head, plus the push-mode choice. It also supplies the business
 * property config (BankBusinessConfig) and one receipt match rule. It gives no batch or detail
 * sequence-id creators.
 */
package kd.ebg.receipt.banks.ccb.ccip;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.ccb.ccip.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

/**
 * Receipt metadata of version CCB_CCIP (建设银行现金直联版): the fetch-list handle (pull mode over the
 * receipt index messages, push mode over the SFTP day zip), the download handle and the login
 * settings both read.
 */
public class CcbCcipMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Must equal the id that BankBusinessConfig.getBankVersionID returns, "CCB_CCIP", so both
     * configs land under the same version.
     */
    public static final String BANK_VERSION_ID = "CCB_CCIP";

    /**
     * Key of the receipt delivery mode read by CCBCCIPCommConfig.
     */
    public static final String CCIP_PUSH_MODE = "ccip_push_mode";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        // The unit of this timeout is not set here.
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // Name, description and key names all use the same resource key, CcbCcipMetaDataImpl_0, so
        // they share one translation.
        setBankName(ResManager.loadKDString("建设银行", "CcbCcipMetaDataImpl_0", "ebg-receipt-banks-ccb-ccip"));
        setBankVersionID(BANK_VERSION_ID);
        setBankShortName("CCB");
        setBankVersionName(ResManager.loadKDString("建设银行现金直联版", "CcbCcipMetaDataImpl_1", "ebg-receipt-banks-ccb-ccip"));
        setDescription(ResManager.loadKDString("建设银行", "CcbCcipMetaDataImpl_0", "ebg-receipt-banks-ccb-ccip"));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("建设银行", "CcbCcipMetaDataImpl_0", "ebg-receipt-banks-ccb-ccip")));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // BankReceiptDownloadImpl takes only tasks in DOWNLOADING state. FileReceiptImpl comes
        // from the shared business package, not from this version.
        return Lists.newArrayList(FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class);
    }

    /**
     * Customer number, operator and its password, sent in the head of every bank message.
     */
    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Three items, read under the keys cstId, userId and userPwd. Only userPwd is marked with
        // set2password.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("cstId",
                        new MultiLangEnumBridge("客户号", "CcbCcipMetaDataImpl_2", "ebg-receipt-banks-ccb-ccip"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("userId",
                        new MultiLangEnumBridge("操作员号", "CcbCcipMetaDataImpl_3", "ebg-receipt-banks-ccb-ccip"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("userPwd",
                        new MultiLangEnumBridge("操作员密码", "CcbCcipMetaDataImpl_4", "ebg-receipt-banks-ccb-ccip"), "", false, false)
                        .set2password());
    }

    /**
     * "false" (default): pull mode through the receipt index messages; "true": push mode, the bank
     * puts one zip per day (yyyyMMdd.zip) on the SFTP server configured for the login.
     */
    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // The stored values "false" and "true" pair with the labels 拉模式 and 推模式, and "false" is
        // the default. The download handle tests "true".equals, so any value other than exactly
        // "true" means pull mode.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(CCIP_PUSH_MODE,
                new MultiLangEnumBridge("回单获取模式", "CcbCcipMetaDataImpl_5", "ebg-receipt-banks-ccb-ccip"),
                Lists.newArrayList(new MultiLangEnumBridge("回单获取模式：", "CcbCcipMetaDataImpl_6", "ebg-receipt-banks-ccb-ccip"),
                        new MultiLangEnumBridge("1）拉模式，默认选项，通过回单索引接口获取回单文件；", "CcbCcipMetaDataImpl_7", "ebg-receipt-banks-ccb-ccip"),
                        new MultiLangEnumBridge("2）推模式，银行每天将回单总包（yyyyMMdd.zip）推送到SFTP服务器。", "CcbCcipMetaDataImpl_8", "ebg-receipt-banks-ccb-ccip")),
                Lists.newArrayList("false", "true"),
                Lists.newArrayList(new MultiLangEnumBridge("拉模式", "CcbCcipMetaDataImpl_9", "ebg-receipt-banks-ccb-ccip"),
                        new MultiLangEnumBridge("推模式", "CcbCcipMetaDataImpl_10", "ebg-receipt-banks-ccb-ccip")),
                "false", false, false, false));
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list: this version has no batch sequence-id creator.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list as well: no detail sequence-id creator.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new instance on each call. Its only item is USE_NEW_API.
        return new BankBusinessConfig();
    }

    /**
     * The match keys read the fields of the same name that the framework builds from the file name
     * (CCBCCIPFileParser).
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // One rule, named "receipt_default". Each default match key maps to the field of the same
        // name.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(1);
        Map<String, String> receiptRuleMap = Maps.newHashMapWithExpectedSize(8);
        // Copies every key of the default array. The expected size of 8 is only a sizing hint.
        for (String key : CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY) {
            receiptRuleMap.put(key, key);
        }
        result.put("receipt_default", receiptRuleMap);
        return result;
    }
}
