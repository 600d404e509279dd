/*
 * Describes this bank's receipt connector to the framework. baseConfigInit fixes the transport
 * defaults and metaDataInit sets the display names and version ID. getBizImplClasses names the
 * service classes that do the receipt work, and getBankLoginExtraConfig declares the extra login
 * fields the bank needs. No batch or detail sequence-ID creators are supplied. The four key
 * constants are the names of login fields declared below, so code that reads those settings can
 * use the same strings.
 */
package kd.ebg.receipt.banks.whsybc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.whsybc.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.whsybc.dc.service.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

public class SdcsMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    /**
     * Keys of the customer-number, operator-number, customer-ID and fixed-number login fields
     * built in getBankLoginExtraConfig; the key strings must not change, or values saved under the
     * old keys are no longer found.
     */
    public static final String CST_NO = "cstNo";
    public static final String USER_NO = "userNo";
    public static final String USER_ID = "userId";
    public static final String CONST_ID = "constid";

    @Override
    public void baseConfigInit() {
        this.setExchangeProtocol("HTTP");//报文交换协议
        this.setTimeOut(3);//连接超时时长
        this.setCharSet("GBK");//编码集
    }

    @Override
    public void metaDataInit() {//插件元数据
        // The same localized bank name is used as the bank name, the description and the single
        // key name.
        this.setBankName(ResManager.loadKDString("威海市商业银行", "", ""));
        this.setBankVersionID("WHSYBC_DC");//版本号
        this.setBankShortName("WHSYBC");//银行短码唯一标识
        this.setBankVersionName(ResManager.loadKDString("威海市商业银行直联版", "", ""));//版本信息
        this.setDescription(ResManager.loadKDString("威海市商业银行", "", ""));
        List<String> keyNames = Lists.newArrayList(ResManager.loadKDString("威海市商业银行", "", ""));
        this.setKeyNames(keyNames);
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Only these three service classes are registered; BankReceiptFetchListImpl pulls the
        // day's receipt list and downloads each file.
        return Lists.newArrayList(FileReceiptImpl.class, BankReceiptDownloadImpl.class, BankReceiptFetchListImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list, not null, declares that no sequence-ID creators are provided.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // A new config object is returned on every call.
        return new BankBusinessConfig();
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Six extra login fields; each call takes the key, a localized label, a default value and
        // two flags. signProtocol is the only field with a non-empty default ("TCP") and the only
        // one whose first flag is true. The operator-number field also gets a description.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("前置机签名端口号", "SdcsMetaDataImpl_1", "ebg-receipt-banks-whsybc-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名协议", "SdcsMetaDataImpl_2", "ebg-receipt-banks-whsybc-dc"), "TCP", true, false),
                BankLoginConfigUtil.getMlBankLoginConfig(CST_NO, new MultiLangEnumBridge("客户号", "SdcsMetaDataImpl_3", "ebg-receipt-banks-whsybc-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(USER_ID, new MultiLangEnumBridge("客户ID标识", "SdcsMetaDataImpl_4", "ebg-receipt-banks-whsybc-dc"), "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(USER_NO, new MultiLangEnumBridge("企业操作员号", "SdcsMetaDataImpl_5", "ebg-receipt-banks-whsybc-dc"), "", false, false)
                        .setDesc(new MultiLangEnumBridge("网银中合法的企业操作员号", "SdcsMetaDataImpl_6", "ebg-receipt-banks-whsybc-dc")),
                BankLoginConfigUtil.getMlBankLoginConfig(CONST_ID, new MultiLangEnumBridge("银行提供的固定编号", "SdcsMetaDataImpl_7", "ebg-receipt-banks-whsybc-dc"), "", false, false));

    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }
}
