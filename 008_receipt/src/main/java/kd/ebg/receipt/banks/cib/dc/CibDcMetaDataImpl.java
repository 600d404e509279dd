/*
 * Registers the CIB_DC receipt version with the framework. It sets connection defaults, the names
 * shown to users, the three handle classes the framework runs, the extra login fields to fill in,
 * and the match-key rule. The login field names declared here are the names CibDcCommConfig binds,
 * so CibDcPacker reads back what is entered. The receiptDownloadIp and receiptDownloadPort fields
 * serve the direct download. No sequence-id creators are registered, and today's receipts are
 * allowed.
 */
package kd.ebg.receipt.banks.cib.dc;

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
import kd.ebg.receipt.banks.cib.dc.services.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.cib.dc.services.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;

/**
 * Receipt metadata of version CIB_DC (兴业银行直联版): the fetch-list handle (batch number, paged zip
 * list), the download handle (zip over GET /download, or relayed by the front-machine proxy) and
 * the login settings they read.
 */
public class CibDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    public static final String BANK_VERSION_ID = "CIB_DC";

    @Override
    public void baseConfigInit() {
        // HTTP transport with a timeout of 3. GBK is the charset CibDcPacker also uses for its
        // messages.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // Name strings are loaded by key from the ebg-receipt-banks-cib-dc resources. The
        // description and the single key name reuse key CibDcMetaDataImpl_0.
        setBankName(ResManager.loadKDString("兴业银行", "CibDcMetaDataImpl_0", "ebg-receipt-banks-cib-dc"));
        setBankVersionID(BANK_VERSION_ID);
        setBankShortName("CIB");
        setBankVersionName(ResManager.loadKDString("兴业银行直联版", "CibDcMetaDataImpl_1", "ebg-receipt-banks-cib-dc"));
        setDescription(ResManager.loadKDString("兴业银行", "CibDcMetaDataImpl_0", "ebg-receipt-banks-cib-dc"));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("兴业银行", "CibDcMetaDataImpl_0", "ebg-receipt-banks-cib-dc")));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // FileReceiptImpl is listed alongside the two CIB_DC handles. The download handle is the
        // one whose match accepts the DOWNLOADING status.
        return Lists.newArrayList(FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class);
    }

    /**
     * Sign-on of the receipt messages and the bank's file service (receiptDownloadIp empty = ip).
     */
    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Declares five fields: client id, user name, password, download IP and download port. The
        // password is masked by set2password and the port is typed as an integer port by
        // set2IntegerPort. The first three become the SONRQ sign-on.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("receiptFetchListClientId",
                        new MultiLangEnumBridge("企业客户号", "CibDcMetaDataImpl_2", "ebg-receipt-banks-cib-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("receiptFetchListUserId",
                        new MultiLangEnumBridge("登录用户名", "CibDcMetaDataImpl_3", "ebg-receipt-banks-cib-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("receiptFetchListPwd",
                        new MultiLangEnumBridge("登录密码", "CibDcMetaDataImpl_4", "ebg-receipt-banks-cib-dc"), "", false, false)
                        .set2password(),
                BankLoginConfigUtil.getMlBankLoginConfig("receiptDownloadIp",
                        new MultiLangEnumBridge("回单下载IP", "CibDcMetaDataImpl_5", "ebg-receipt-banks-cib-dc"), "", false, true),
                BankLoginConfigUtil.getMlBankLoginConfig("receiptDownloadPort",
                        new MultiLangEnumBridge("回单下载端口", "CibDcMetaDataImpl_6", "ebg-receipt-banks-cib-dc"), "", false, false)
                        .set2IntegerPort());
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // This version has no batch sequence-id creators; the detail list below is empty as well.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    /**
     * The match keys read the fields of the same name the download handle builds from each receipt
     * file name.
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        // Sized for one rule set of about eight keys. The loop copies however many keys
        // DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY holds, each mapped to its own name.
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(1);
        Map<String, String> receiptRuleMap = Maps.newHashMapWithExpectedSize(8);
        for (String key : CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY) {
            receiptRuleMap.put(key, key);
        }
        result.put("receipt_default", receiptRuleMap);
        return result;
    }

    @Override
    public boolean isSupportTodayReceipt() {
        // Today's receipts may be requested for this version.
        return true;
    }
}
