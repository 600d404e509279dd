/*
 * Registers metadata for one bank's direct-connect receipt channel: transport defaults, display
 * names, the login fields operators fill in, a receipt-format choice, and the handler classes that
 * run the receipt flow. The template base calls baseConfigInit and metaDataInit to fill its state,
 * then reads the list getters. The value stored under RECEIPT_TYPE is read back at fetch time by
 * BankReceiptFetchListImpl. That value decides whether the fetch lists and downloads individual
 * PDFs or downloads one daily ZIP. No batch or detail sequence-ID creators are registered.
 */
package kd.ebg.receipt.banks.xmb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.xmb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.xmb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.banks.xmb.dc.service.receipt.XmbDcConstants;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

public class XmbDcMetaImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Holds the same text as XmbDcConstants.VERSION_ID, which the fetch and parser code use for
     * storage paths and version lookup instead of this field.
     */
    private static final String BANK_VERSION_ID = "XMB_DC";
    /**
     * Parameter key shared with BankReceiptFetchListImpl, which compares the configured value with
     * XmbDcConstants.PDF_NAME_KEY to pick PDF mode or ZIP mode.
     */
    public static final String RECEIPT_TYPE = "receipt_type";

    @Override
    public void baseConfigInit() {
        // The timeout of 3 and the GBK charset set here match the defaults offered for the timeout
        // and charset login fields below.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // Bank name, description and key name all load resource key XmbDcMetaImpl_0, so all three
        // show identical text.
        setBankName(ResManager.loadKDString("厦门银行", "XmbDcMetaImpl_0", "ebg-receipt-banks-xmb-dc",
            new Object[0]));
        setBankVersionID(BANK_VERSION_ID);
        setBankShortName("XMB");
        setBankVersionName(ResManager.loadKDString("厦门银行直联版", "XmbDcMetaImpl_1", "ebg-receipt-banks-xmb-dc",
            new Object[0]));
        setDescription(ResManager.loadKDString("厦门银行", "XmbDcMetaImpl_0", "ebg-receipt-banks-xmb-dc", new Object[0]));
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("厦门银行", "XmbDcMetaImpl_0", "ebg-receipt-banks-xmb-dc",
                new Object[0])
        ));
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {

        // Fields are returned in this order. userPWD is masked as a password, and both ports must
        // be integer ports. Timeout is an integer defaulting to 3. The two protocol fields
        // (default http) and charset (default GBK) are read-only.
        return Lists.newArrayList(
            BankLoginConfigUtil.getBankLoginConfig("userID", ResManager.loadKDString("用户登录ID", "XmbDcMetaImpl_2", "ebg-receipt-banks-xmb-dc",
                    new Object[0])),
            BankLoginConfigUtil.getBankLoginConfig("userPWD", ResManager.loadKDString("用户银企直联密码", "XmbDcMetaImpl_3", "ebg-receipt-banks-xmb-dc",
                    new Object[0])).set2password(),
            BankLoginConfigUtil.getBankLoginConfig("compNo", ResManager.loadKDString("代发工资业务的'单位编号'", "XmbDcMetaImpl_4", "ebg-receipt-banks-xmb-dc",
                    new Object[0])),
            BankLoginConfigUtil.getBankLoginConfig("ip", ResManager.loadKDString("前置机IP地址", "XmbDcMetaImpl_5", "ebg-receipt-banks-xmb-dc",
                    new Object[0])),
            BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("通讯端口号", "XmbDcMetaImpl_6", "ebg-receipt-banks-xmb-dc",
                    new Object[0])).set2IntegerPort(),
            BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol",
                    ResManager.loadKDString("通讯协议", "XmbDcMetaImpl_7", "ebg-receipt-banks-xmb-dc",
                            new Object[0]), "http").set2ReadOnly(),
            BankLoginConfigUtil.getBankLoginConfig("signPort", ResManager.loadKDString("签名端口号", "XmbDcMetaImpl_8", "ebg-receipt-banks-xmb-dc",
                    new Object[0])).set2IntegerPort(),
            BankLoginConfigUtil.getBankLoginConfig("signProtocol",
                    ResManager.loadKDString("签名协议", "XmbDcMetaImpl_9", "ebg-receipt-banks-xmb-dc",
                            new Object[0]), "http").set2ReadOnly(),
            BankLoginConfigUtil.getBankLoginConfig("timeout",
                    ResManager.loadKDString("超时设置", "XmbDcMetaImpl_10", "ebg-receipt-banks-xmb-dc",
                            new Object[0]), "3").set2Integer(),
            BankLoginConfigUtil.getBankLoginConfig("charset",
                    ResManager.loadKDString("字符集", "XmbDcMetaImpl_11", "ebg-receipt-banks-xmb-dc",
                            new Object[0]), "GBK").set2ReadOnly()
        );

    }

    @Override
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // One multi-language choice whose labels ZIP_NAME and PDF_NAME pair by position with the
        // stored keys zip and pdf. The default is pdf, and any stored value other than pdf sends
        // the fetch down the ZIP path.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_TYPE,
                new MultiLangEnumBridge("回单推送格式", "XmbDcMetaImpl_12", "ebg-receipt-banks-xmb-dc"),
                new MultiLangEnumBridge("银行推送的回单格式，默认为PDF。", "XmbDcMetaImpl_13", "ebg-receipt-banks-xmb-dc"),
                Lists.newArrayList(XmbDcConstants.ZIP_NAME, XmbDcConstants.PDF_NAME),
                Lists.newArrayList(XmbDcConstants.ZIP_NAME_KEY, XmbDcConstants.PDF_NAME_KEY),
                XmbDcConstants.PDF_NAME_KEY, false, false, false));
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // BankReceiptFetchListImpl in this list only accepts tasks whose status is PROCESSING, as
        // its match method shows.
        return Lists.newArrayList(
                FileReceiptImpl.class,
                BankReceiptDownloadImpl.class,
                 BankReceiptFetchListImpl.class
        );

    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {

        // An empty list means no batch sequence-ID creator is provided; detail creators below are
        // handled the same way.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {

        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns a new config instance on every call rather than a shared one.
        return new BankBusinessConfig();
    }


}
