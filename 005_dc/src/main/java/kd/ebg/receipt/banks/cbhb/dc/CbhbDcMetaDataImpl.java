package kd.ebg.receipt.banks.cbhb.dc;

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
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.cbhb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

/**
 * Registers the CBHB direct-connect receipt version: GBK XML over TCP to the front machine, the
 * login fields the plug-in reads, and the service classes that run receipt tasks (the fetch list
 * queries EDSQ01/EDSQ02 and has the front machine fetch the files; the download takes them from
 * the front machine over SFTP or the proxy).
 */
public class CbhbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    public static final String CIF_NO = "cifNo"; //客户号
    public static final String USER_ID = "userId"; //用户号
    public static final String RECEIPT_FILE_PORT = "receiptFilePort"; //前置机回单下载端口

    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("TCP");
        this.setTimeOut(3);
        this.setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("渤海银行", "CbhbDcMetaDataImpl_0", "ebg-receipt-banks-cbhb-dc"));
        this.setBankVersionID("CBHB_DC");
        this.setBankShortName("CBHB");
        this.setBankVersionName(ResManager.loadKDString("渤海银行直连版", "CbhbDcMetaDataImpl_1", "ebg-receipt-banks-cbhb-dc"));
        this.setDescription(ResManager.loadKDString("渤海银行", "CbhbDcMetaDataImpl_0", "ebg-receipt-banks-cbhb-dc"));
        this.setKeyNames(Lists.newArrayList(ResManager.loadKDString("渤海银行", "CbhbDcMetaDataImpl_0", "ebg-receipt-banks-cbhb-dc")));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(CIF_NO,
                        new MultiLangEnumBridge("客户号", "CbhbDcMetaDataImpl_2", "ebg-receipt-banks-cbhb-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(USER_ID,
                        new MultiLangEnumBridge("用户号", "CbhbDcMetaDataImpl_3", "ebg-receipt-banks-cbhb-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_FILE_PORT,
                        new MultiLangEnumBridge("前置机回单下载端口", "CbhbDcMetaDataImpl_4", "ebg-receipt-banks-cbhb-dc"),
                        "", false, false).set2IntegerPort()
        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(FileReceiptImpl.class,
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class
        );
    }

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

    /**
     * Files are taken from the front machine, so the SFTP / proxy settings are offered.
     */
    @Override
    public boolean showAchieveWay() {
        return true;
    }

    /**
     * Match numbers come from the file name (CbhbDcFileParser): account, date, amount and the
     * bank's journal number HLOGN; the opposite account and the debit/credit flag are not in the
     * name and stay "e".
     */
    @Override
    public Map<String, Map<String, String>> getDetailNoRule() {
        Map<String, Map<String, String>> result = Maps.newHashMapWithExpectedSize(1);
        Map<String, String> receiptRuleMap = Maps.newHashMapWithExpectedSize(8);
        for (String key : CosmicConstants.DEFAULT_MATCH_RULE_PARAM_KEY_ARRAY) {
            receiptRuleMap.put(key, key);
        }
        result.put("receipt_default", receiptRuleMap);
        return result;
    }
}
