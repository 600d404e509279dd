/*
 * Registers the CDB_CCIP bank version with the receipt framework. It sets the connection basics
 * and display names, the three service classes that run a receipt task, the extra login parameters
 * each account carries, and the rule that maps receipt JSON keys to match keys. The login keys are
 * the same constants that CommonPacker reads back through RequestContextUtils when it builds each
 * message header, so renaming a value on one side only would leave CUST_NO or USER_NO empty in
 * every request. No sequence ID creators are registered.
 */
package kd.ebg.receipt.banks.cdb.ccip;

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
import kd.ebg.receipt.banks.cdb.ccip.service.receipt.BankReceiptDownloadHandleImpl;
import kd.ebg.receipt.banks.cdb.ccip.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;

/**
 * 国家开发银行现金管理版（CDB_CCIP）：交易经前置机交换端口（签到 P1OPME001、回单查询 P1CCMS001、回单文件申请 P1CCMS006），
 * 回单文件经前置机文件端口 frontProxy_Port 下载。
 */
public class CdbCcipMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /** 客户号，报文头 CUST_NO。 */
    public static final String CUST_NO = "custNo";

    /** 操作员号，报文头 USER_NO。 */
    public static final String USER_NO = "userNo";

    /** 前置机文件下载端口，api.BankReceiptDownloadImpl 用字面值读取。 */
    public static final String FRONT_PROXY_PORT = "frontProxy_Port";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        // UTF-8 is the version's charset; CommonParser decodes replies with the charset returned
        // by RequestContextUtils.getCharset().
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        // Bank name, description and the single key name all use resource key
        // CdbCcipMetaDataImpl_0, so all three show the same localized text.
        setBankName(ResManager.loadKDString("国家开发银行", "CdbCcipMetaDataImpl_0", "ebg-receipt-banks-cdb-ccip"));
        setBankVersionID("CDB_CCIP");
        setBankShortName("CDB");
        setBankVersionName(ResManager.loadKDString("国家开发银行现金管理版", "CdbCcipMetaDataImpl_1", "ebg-receipt-banks-cdb-ccip"));
        setDescription(ResManager.loadKDString("国家开发银行", "CdbCcipMetaDataImpl_0", "ebg-receipt-banks-cdb-ccip"));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("国家开发银行", "CdbCcipMetaDataImpl_0", "ebg-receipt-banks-cdb-ccip")));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Each handle class claims its stage through its own match(), not through its position
        // here: BankReceiptFetchListImpl takes PROCESSING tasks and BankReceiptDownloadHandleImpl
        // takes DOWNLOADING tasks.
        return Lists.newArrayList(FileReceiptImpl.class, BankReceiptFetchListImpl.class, BankReceiptDownloadHandleImpl.class);
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // All three entries have an empty default and the same two false flags. The port entry is
        // further limited to an integer no larger than 65535, the highest TCP port number.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CUST_NO,
                        new MultiLangEnumBridge("客户号", "CdbCcipMetaDataImpl_2", "ebg-receipt-banks-cdb-ccip"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(USER_NO,
                        new MultiLangEnumBridge("操作员号", "CdbCcipMetaDataImpl_3", "ebg-receipt-banks-cdb-ccip"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(FRONT_PROXY_PORT,
                        new MultiLangEnumBridge("前置机文件下载端口", "CdbCcipMetaDataImpl_4", "ebg-receipt-banks-cdb-ccip"), "", false, false)
                        .set2Integer().set2MaxValueNum(65_535));
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty lists mean this version adds no batch or detail sequence ID creators of its own.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * 回单文件从前置机文件端口取，不用 SFTP 或前置机代理程序。
     */
    @Override
    public boolean showAchieveWay() {
        return false;
    }

    /**
     * 匹配字段取自下载阶段写入的回单 JSON（见 BankReceiptDownloadHandleImpl.buildReceiptJson）。
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Builds one rule set named receipt_default in which every default match key maps to
        // itself, so each key is read under the same name from the receipt JSON.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(1);
        // Capacity 8 is only a sizing hint, and the map grows if
        // DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY holds more keys.
        Map<String, String> receiptRuleMap = new HashMap<>(8);
        for (String key : CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY) {
            receiptRuleMap.put(key, key);
        }
        result.put("receipt_default", receiptRuleMap);
        return result;
    }
}
