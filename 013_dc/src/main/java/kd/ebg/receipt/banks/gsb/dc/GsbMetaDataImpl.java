/*
 * Describes this direct-connect receipt bank to the framework: fixed connection settings, display
 * names and version ID, the three service classes it runs, and the login settings an operator
 * fills in. The intflag download-mode choice set up here is read back by ReceiptRequestImpl when
 * it builds the download request. That key and its values hlw and zx must therefore stay in step
 * with that class.
 */
package kd.ebg.receipt.banks.gsb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.gsb.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.gsb.dc.service.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

public class GsbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Key of the receipt download mode setting. ReceiptRequestImpl looks up the same key by its
     * literal string, so renaming it here alone would leave that lookup without a value.
     */
    public static final String INTFLAG = "intflag";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("甘肃银行", "GsbMetaDataImpl_0", "ebg-receipt-banks-gsb-dc"));
        setBankVersionID("GSB_DC");
        setBankShortName("GSB");
        setBankVersionName(ResManager.loadKDString("甘肃银行直联版", "GsbMetaDataImpl_1", "ebg-receipt-banks-gsb-dc"));
        // The description reuses the bank name's resource key, so both show the same localized
        // text.
        setDescription(ResManager.loadKDString("甘肃银行", "GsbMetaDataImpl_0", "ebg-receipt-banks-gsb-dc"));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // These are the services the framework can run for this bank. The batch and detail
        // sequence ID lists below are empty, so no sequence ID creator is registered.
        return Lists.newArrayList(FileReceiptImpl.class, BankReceiptFetchListImpl.class, BankReceiptDownloadImpl.class);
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

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // Offers the download mode with the values hlw and zx and defaults to hlw.
        // ReceiptRequestImpl turns hlw, in any letter case, into INTFLAG=Y and every other value
        // into an empty INTFLAG.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(INTFLAG,
                new MultiLangEnumBridge("回单下载方式", "GsbMetaDataImpl_3", "ebg-receipt-banks-gsb-dc"),
                        Lists.newArrayList(new MultiLangEnumBridge("回单下载方式，默认为互联网下载。", "GsbMetaDataImpl_6", "ebg-receipt-banks-gsb-dc"),
                                new MultiLangEnumBridge("此配置使用接口及参数：B2EBillQryDload（INTFLAG）下载方式。", "GsbMetaDataImpl_7", "ebg-receipt-banks-gsb-dc")),
                        Lists.newArrayList("hlw", "zx"),
                        Lists.newArrayList(new MultiLangEnumBridge("互联网下载", "GsbMetaDataImpl_4", "ebg-receipt-banks-gsb-dc"),
                                new MultiLangEnumBridge("专线下载", "GsbMetaDataImpl_5", "ebg-receipt-banks-gsb-dc")),
                        "hlw",false,false,false));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Adds a communication password field with an empty default; set2password marks it as a
        // password input.
        return  Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("userPassword",
                                new MultiLangEnumBridge("通讯密码", "GsbMetaDataImpl_2", "ebg-receipt-banks-gsb-dc"),
                                "", false, false)
                        .set2password());
    }


    @Override
    public boolean isSupportTodayReceipt() {
        // Returns true, so the framework treats same-day receipts as supported for this bank.
        return true;
    }

}
