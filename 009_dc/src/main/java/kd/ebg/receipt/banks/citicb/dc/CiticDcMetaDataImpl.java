/*
 * Describes the CITIC_DC receipt channel to the framework by filling in template hooks: connection
 * defaults, display names, the service classes that run receipt tasks, the login settings they
 * read and the rule that builds a match number. The three setting keys are the same strings as the
 * EBConfigMark names in CITICBDCCommConfig, which reads the values back, so a rename has to be
 * made on both sides. No batch or detail sequence creators are registered for this version.
 */
package kd.ebg.receipt.banks.citicb.dc;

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
import kd.ebg.receipt.banks.citicb.dc.constants.CiticbDcConstants;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.citicb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;

/**
 * Registers the CITIC_DC receipt channel: the bank's names, the front machine defaults (HTTP, GBK),
 * the receipt login settings, the fetch-list and download handles and the receipt match rule.
 */
public class CiticDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the PDF/OFD choice; CITICBDCCommConfig turns any value not naming OFD into PDF.
     */
    public static final String RECEIPT_FILE_TYPE = "receipt_file_type";
    public static final String RECEIPT_USER_ID = "receipt_user_id";
    public static final String RECEIPT_CLIENT_ID = "receipt_client_id";

    @Override
    public void baseConfigInit() {
        // HTTP with GBK, the charset of the "stream" messages BankReceiptFetchListImpl writes with
        // doc2StrGBK and reads with str2DocGBK.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // One resource key, CiticDcMetaDataImpl_0, serves the bank name, the description and the
        // key name, so one translation changes all three.
        setBankName(ResManager.loadKDString("中信银行", "CiticDcMetaDataImpl_0", "ebg-receipt-banks-citicb-dc"));
        setBankVersionID(CiticbDcConstants.VERSION_ID);
        setBankShortName("CITIC");
        setBankVersionName(ResManager.loadKDString("中信银行直联版", "CiticDcMetaDataImpl_1", "ebg-receipt-banks-citicb-dc"));
        setDescription(ResManager.loadKDString("中信银行", "CiticDcMetaDataImpl_0", "ebg-receipt-banks-citicb-dc"));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("中信银行", "CiticDcMetaDataImpl_0", "ebg-receipt-banks-citicb-dc")));
    }

    /**
     * The fetch-list handle serves PROCESSING tasks and the download handle DOWNLOADING tasks.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Each class's match decides which tasks it takes; BankReceiptFetchListImpl, for one,
        // accepts only tasks whose status is the PROCESSING id.
        return Lists.newArrayList(FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class);
    }

    /**
     * Receipt file type (PDF by default), and the user and client the receipt requests carry.
     */
    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // The file type offers PDF and OFD with PDF as default; user and client default to empty
        // and are sent as userName and bankId in every list request.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_FILE_TYPE,
                        new MultiLangEnumBridge("回单文件类型", "CiticDcMetaDataImpl_2", "ebg-receipt-banks-citicb-dc"),
                        Lists.newArrayList(new MultiLangEnumBridge("回单文件类型，默认PDF。", "CiticDcMetaDataImpl_3", "ebg-receipt-banks-citicb-dc"),
                                new MultiLangEnumBridge("此配置使用接口及参数：DLEDCQRY、DLEDCDTD（fileType）。", "CiticDcMetaDataImpl_4", "ebg-receipt-banks-citicb-dc")),
                        Lists.newArrayList(CiticbDcConstants.PDF, CiticbDcConstants.OFD),
                        Lists.newArrayList(CiticbDcConstants.PDF_NAME, CiticbDcConstants.OFD_NAME),
                        CiticbDcConstants.PDF, false, false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_USER_ID,
                        new MultiLangEnumBridge("回单登录用户名", "CiticDcMetaDataImpl_5", "ebg-receipt-banks-citicb-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_CLIENT_ID,
                        new MultiLangEnumBridge("回单客户号", "CiticDcMetaDataImpl_6", "ebg-receipt-banks-citicb-dc"),
                        "", false, false));
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list: this version creates no batch sequence numbers.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list: this version creates no detail sequence numbers.
        return Lists.newArrayList();
    }

    /**
     * Files come with the bank's reply, not over SFTP or the front-machine proxy.
     */
    @Override
    public boolean showAchieveWay() {
        return false;
    }

    @Override
    public boolean isSupportTodayReceipt() {
        // Today's date is allowed; the list request then sends isCurrDay "1" instead of "2".
        return true;
    }

    @Override
    public boolean isShowOFDSignConfig() {
        // The OFD sign setting is shown; OFD is one of the file types offered above.
        return true;
    }

    /**
     * Account, date and the bank's receipt number (serialNo in the receipt JSON) make the match
     * number; the receipts carry no opposite account, amount or debit/credit flag in their names,
     * so those parts read "e".
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // One rule, "receipt_default", of six parts in key-array order.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(1);
        Map<String, String> receiptRuleMap = new HashMap<>(8);
        // The values name keys of the receipt JSON that BankReceiptFetchListImpl.getReceiptJson
        // writes (accNo, transDate, serialNo), so those keys and these values must stay the same.
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[0], "accNo");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[1], "e");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[2], "transDate");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[3], "e");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[4], "e");
        receiptRuleMap.put(CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY[5], "serialNo");
        // For account 123, day 20240501 and receipt R9 the parts read 123, e, 20240501, e, e, R9.
        result.put("receipt_default", receiptRuleMap);
        return result;
    }
}
