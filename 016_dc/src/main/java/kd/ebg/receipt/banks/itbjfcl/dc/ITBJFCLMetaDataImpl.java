/*
 * Describes this receipt bank version through the FBEMetaDataTemplate and BankMetaDataCollector
 * overrides. It sets HTTP with UTF-8 and a timeout of 3, localized bank and version names, and the
 * version ids from ITBJFCLConstants. It adds one extra login field for a customer number and lists
 * the service classes for fetching the receipt list, downloading, and file receipt queries. No
 * batch or detail sequence ID creators are supplied, and property settings come from a fresh
 * BankBusinessConfig.
 */
package kd.ebg.receipt.banks.itbjfcl.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.itbjfcl.dc.constant.ITBJFCLConstants;
import kd.ebg.receipt.banks.itbjfcl.dc.receipt.service.download.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.itbjfcl.dc.receipt.service.fetch.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

public class ITBJFCLMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    public static String acc_type_select="acc_type_select";

    /**
     * Key of the extra login field built in getBankLoginExtraConfig; because it is public and
     * non-final, reassigning it changes that key.
     */
    public static String custno="custno";

    @Override
    public void baseConfigInit() {
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        setBankName(ResManager.loadKDString("软通动力财务公司系统","ITBJFCLMetaDataImpl_0","ebg-receipt-banks-itbjfcl-dc",new Object[0]));
        setBankVersionID(ITBJFCLConstants.BANK_VERSION);
        setBankShortName(ITBJFCLConstants.SHORT_BANK_VERSION);
        setBankVersionName(ResManager.loadKDString("软通动力财务公司系统直联版","ITBJFCLMetaDataImpl_1","ebg-receipt-banks-itbjfcl-dc",new Object[0]));
        // The description reuses resource key ITBJFCLMetaDataImpl_0, so it shows the same
        // localized text as the bank name.
        setDescription(ResManager.loadKDString("软通动力财务公司系统","ITBJFCLMetaDataImpl_0","ebg-receipt-banks-itbjfcl-dc",new Object[0]));
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // The customer-number field uses the same localized text for both label arguments and an
        // empty default; BankLoginConfigUtil interprets the false and true flags.
        BankLoginConfig acc= BankLoginConfigUtil.getMlBankLoginConfig(custno, new MultiLangEnumBridge("客户编号", "ITBJFCLMetaDataImpl_6","ebg-receipt-banks-itbjfcl-dc"), new MultiLangEnumBridge("客户编号", "ITBJFCLMetaDataImpl_6","ebg-receipt-banks-itbjfcl-dc"), "",false,true);
        return Lists.newArrayList(acc);
    }
    
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Three services are registered in this order: list fetching, file download and the shared
        // file receipt query.
        return Lists.newArrayList(
                BankReceiptFetchListImpl.class,
                BankReceiptDownloadImpl.class,
                FileReceiptImpl.class
        );
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // Empty lists here and in getDetailSeqIDClasses mean this version supplies no sequence ID
        // creators.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is returned on each call.
        return new BankBusinessConfig();
    }
}
