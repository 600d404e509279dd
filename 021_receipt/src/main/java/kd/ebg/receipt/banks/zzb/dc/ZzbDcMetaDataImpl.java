package kd.ebg.receipt.banks.zzb.dc;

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
import kd.ebg.receipt.banks.zzb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.zzb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;

/**
 * Registers the ZZB direct-connect receipt version: UTF-8 XML over HTTP to the front machine
 * (/eb2e/<trade>.do), the communication password the requests carry, and the service classes that
 * run receipt tasks (the fetch list queries transactions and receipt names and has the bank put the
 * files on the front machine; the download takes them from there over SFTP or the proxy).
 */
public class ZzbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    public static final String USER_PASSWORD = "userPassword"; //通讯密码

    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3);
        this.setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        this.setBankName(ResManager.loadKDString("郑州银行", "ZzbDcMetaDataImpl_0", "ebg-receipt-banks-zzb-dc"));
        this.setBankVersionID("ZZB_DC");
        this.setBankShortName("ZZB");
        this.setBankVersionName(ResManager.loadKDString("郑州银行直联版", "ZzbDcMetaDataImpl_1", "ebg-receipt-banks-zzb-dc"));
        this.setDescription(ResManager.loadKDString("郑州银行", "ZzbDcMetaDataImpl_0", "ebg-receipt-banks-zzb-dc"));
        this.setKeyNames(Lists.newArrayList(ResManager.loadKDString("郑州银行", "ZzbDcMetaDataImpl_0", "ebg-receipt-banks-zzb-dc")));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(USER_PASSWORD,
                        new MultiLangEnumBridge("通讯密码", "ZzbDcMetaDataImpl_2", "ebg-receipt-banks-zzb-dc"),
                        "", false, false)
                        .set2password());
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

    /**
     * Files are taken from the front machine, so the SFTP / proxy settings are offered.
     */
    @Override
    public boolean showAchieveWay() {
        return true;
    }

    /**
     * Match numbers come from the file name (ZzbDcFileParser): account, date, amount and the
     * bank's journal number; the opposite account and the debit/credit flag are not in the name
     * and stay "e".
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
