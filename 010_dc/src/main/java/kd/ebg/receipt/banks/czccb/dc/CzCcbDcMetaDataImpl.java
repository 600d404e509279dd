/*
 * Supplies the registration metadata for a receipt-download bank channel: base transport settings,
 * display names and version identity, the login fields an administrator fills in, and the service
 * classes that do the work. The framework calls the init methods and getters on this template
 * subclass. The keys declared here (customerId, user_id, certType, certNo and RECEIPT_CODE) are
 * the names under which entered values are registered. No batch or detail sequence ID creators are
 * registered, so both of those lists come back empty.
 */
package kd.ebg.receipt.banks.czccb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.czccb.dc.constant.CzccbDcConstants;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

public class CzCcbDcMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {


    /**
     * Keys for the enterprise identity fields registered in getBankLoginExtraConfig; the login
     * config is keyed by the string value, not by the constant name.
     */
    public static final String certType = "certType"; //证件类型
    public static final String certNo = "certNo"; //证件号
    public static final String customerId = "customerId"; //企业客户号
    public static final String user_id = "user_id"; //用户编号

    /**
     * Key of the receipt-only setting that picks which bank download interface code is used; it is
     * registered in getBankLoginReceiptBaseConfig.
     */
    public static final String RECEIPT_CODE = "czccb_dc_receipt_code"; //回单下载接口

    /**
     * Transport defaults: TCP exchange, a timeout of 3 in whatever unit setTimeOut uses, and GBK
     * message encoding, the same charset as CzccbDcConstants.ENCODING.
     */
    @Override
    public void baseConfigInit() {
        //协议设置
        this.setExchangeProtocol("TCP");
        //超时设置
        this.setTimeOut(3);
        //报文编码
        this.setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        // Bank name, description and the single key name all load the same resource key, so
        // changing that resource text changes all three.
        this.setBankName(ResManager.loadKDString("沧州银行", "CzCcbDcMetaDataImpl_0", "ebg-receipt-banks-czccb-dc"));
        this.setBankVersionID(CzccbDcConstants.VERSION_ID);
        this.setBankShortName("CZCCB");
        this.setBankVersionName(CzccbDcConstants.VERSION_NAME);
        this.setDescription(ResManager.loadKDString("沧州银行", "CzCcbDcMetaDataImpl_0", "ebg-receipt-banks-czccb-dc"));
        this.setKeyNames(Lists.newArrayList(ResManager.loadKDString("沧州银行", "CzCcbDcMetaDataImpl_0", "ebg-receipt-banks-czccb-dc")));
    }


    /**
     * Builds one selectable setting under RECEIPT_CODE. The display list and the key list are
     * parallel (CBE030108 first, CBE030106 second), so their order must stay aligned. CBE030108 is
     * passed as the default key, which matches the description text.
     */
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        //回单特有的配置：回单下载接口
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(RECEIPT_CODE,
                        new MultiLangEnumBridge("回单下载接口", "CzCcbDcMetaDataImpl_9", "ebg-receipt-banks-czccb-dc"),
                        new MultiLangEnumBridge("回单下载接口，默认为CBE030108。", "CzCcbDcMetaDataImpl_10", "ebg-receipt-banks-czccb-dc"),
                        Lists.newArrayList(CzccbDcConstants.CBE030108_NAME, CzccbDcConstants.CBE030106_NAME),
                        Lists.newArrayList(CzccbDcConstants.CBE030108_NAME_KEY, CzccbDcConstants.CBE030106_NAME_KEY), CzccbDcConstants.CBE030108_NAME_KEY, false, false, false
                )
        );
    }

    /**
     * Connection and identity fields for the login form: the bank front-end address and port, the
     * four enterprise identity values, and the signing port and protocol. Both ports go through
     * set2IntegerPort so they are held as integers. Only signProtocol gets a non-empty default,
     * "HTTP".
     */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("ip", // ip
                        ResManager.loadKDString("河北银行直连系统'的IP", "CzCcbDcMetaDataImpl_1", "ebg-receipt-banks-czccb-dc"),//标签
                        "", false, false
                ),
                BankLoginConfigUtil.getBankLoginConfig("exchangePort",
                        ResManager.loadKDString("河北银行直连系统服务端口号", "CzCcbDcMetaDataImpl_2", "ebg-receipt-banks-czccb-dc"), // port
                        "", false, false
                ).set2IntegerPort(),

                BankLoginConfigUtil.getMlBankLoginConfig(customerId,  //企业客户号
                        new MultiLangEnumBridge("企业客户号", "CzCcbDcMetaDataImpl_5", "ebg-receipt-banks-czccb-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(user_id,  //用户编号
                        new MultiLangEnumBridge("企业用户编号", "CzCcbDcMetaDataImpl_6", "ebg-receipt-banks-czccb-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(certType,  //证件类型
                        new MultiLangEnumBridge("企业证件类型", "CzCcbDcMetaDataImpl_7", "ebg-receipt-banks-czccb-dc"),
                        "", false, false),
                BankLoginConfigUtil.getMlBankLoginConfig(certNo,  //证件号
                        new MultiLangEnumBridge("证件号", "CzCcbDcMetaDataImpl_8", "ebg-receipt-banks-czccb-dc"),
                        "", false, false),
                // 签名配置
                BankLoginConfigUtil.getMlBankLoginConfig("signPort", new MultiLangEnumBridge("签名端口号", "CzCcbDcMetaDataImpl_3", "ebg-receipt-banks-czccb-dc"), null, "", false, false).set2IntegerPort(),
                BankLoginConfigUtil.getMlBankLoginConfig("signProtocol", new MultiLangEnumBridge("签名通讯协议", "CzCcbDcMetaDataImpl_4", "ebg-receipt-banks-czccb-dc"), null, "HTTP", true, false)

        );
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Service classes the framework may invoke for this channel: file receipt handling,
        // receipt download, and the list fetch that builds one PDF file per receipt.
        return Lists.newArrayList(FileReceiptImpl.class,
                BankReceiptDownloadImpl.class,
                BankReceiptFetchListImpl.class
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
        // BankBusinessConfig is referenced without an import, so it is resolved from this same
        // package.
        return new BankBusinessConfig();
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }
}
