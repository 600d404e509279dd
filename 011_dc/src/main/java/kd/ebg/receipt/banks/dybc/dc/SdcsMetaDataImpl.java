/*
 * Describes one bank direct-connect version to the receipt framework by overriding the template's
 * hooks. These hooks supply the transport settings, the identity strings, the receipt service
 * classes to register and the extra login parameters. The public key constants name four of those
 * login parameters. PackerHelper reads the same keys from the request context and also uses them
 * as XML element names, so changing a key changes both the stored setting and the request tags.
 */
package kd.ebg.receipt.banks.dybc.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.dybc.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.dybc.dc.service.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

/**
 * 东营银行直联版回单元数据实现类
 */
public class SdcsMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Each of these login parameter keys is used as the lookup key in
     * RequestContextUtils.getBankParameterValue. The first three are also written verbatim as
     * element names in every request body built by PackerHelper.createRequestBody.
     */
    public static final String CST_NO = "cstNo";
    public static final String USER_NO = "userNo";
    public static final String USER_ID = "userId";
    /**
     * Read only by PackerHelper.getSeq, which embeds its value in every generated serial number
     * instead of sending it as an element of its own.
     */
    public static final String CONST_ID = "constid";


    @Override
    public void baseConfigInit() {
        //数据传输协议,HTTP/TCP/FILE
        setExchangeProtocol("HTTP");
        //超时时间（分钟）
        setTimeOut(3);
        //字符集设置（行内系统返回报文字符集）
        setCharSet("GBK");
    }

    @Override
    public void metaDataInit() {
        //银行名称
        setBankName(ResManager.loadKDString("东营银行", "", "",
                new Object[]{}));
        //精确到直联银行的某个版本，可通过此ID唯一确定银行
        setBankVersionID("DYBC_DC");
        //银行内部短码
        setBankShortName("DYBC");
        //版本名称
        setBankVersionName(ResManager.loadKDString("东营银行直联版", "", "",
                new Object[]{}));
        //银行版本描述
        setDescription(ResManager.loadKDString("东营银行", "", "",
                new Object[]{}));
        //银行名称关键字
        setKeyNames(Lists.newArrayList(ResManager.loadKDString("东营银行", "", "",
                new Object[]{})));
    }

    /**
     * Returns a new mutable list on each call holding the three service implementations registered
     * for this version.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return Lists.newArrayList(
                FileReceiptImpl.class
                , BankReceiptDownloadImpl.class
                , BankReceiptFetchListImpl.class
        );
    }

    /**
     * No batch or detail sequence ID creators are registered, so both hooks return empty lists
     * rather than null.
     */
    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public boolean showAchieveWay() {
        return false;
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Builds a new config object on every call; nothing is cached here.
        return new BankBusinessConfig();
    }

    /**
     * Defines six extra login fields, each built from a key, a localized label, a default value
     * and two flags. Only signProtocol has a non-empty default, TCP, and sets the first flag to
     * true. Every other field defaults to an empty string with both flags false.
     */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // The userNo entry chains setDesc onto the built config to attach help text, and the
        // object that call returns is what goes into the list.
        return Lists.newArrayList(

                BankLoginConfigUtil.getMlBankLoginConfig(
                        "signPort"
                        , new MultiLangEnumBridge("前置机签名端口号", "SdcsMetaDataImpl_1", "ebg-receipt-banks-dybc-dc")
                        , ""
                        , false, false)
                , BankLoginConfigUtil.getMlBankLoginConfig(
                        "signProtocol"
                        , new MultiLangEnumBridge("签名协议", "SdcsMetaDataImpl_2", "ebg-receipt-banks-dybc-dc")
                        , "TCP"
                        , true, false)
                , BankLoginConfigUtil.getMlBankLoginConfig(
                        CST_NO
                        , new MultiLangEnumBridge("客户号", "SdcsMetaDataImpl_3", "ebg-receipt-banks-dybc-dc")
                        , ""
                        , false, false)
                , BankLoginConfigUtil.getMlBankLoginConfig(
                        USER_ID
                        , new MultiLangEnumBridge("客户ID标识", "SdcsMetaDataImpl_4", "ebg-receipt-banks-dybc-dc")
                        , ""
                        , false, false)
                , BankLoginConfigUtil.getMlBankLoginConfig(
                        USER_NO
                        , new MultiLangEnumBridge("企业操作员号", "SdcsMetaDataImpl_5", "ebg-receipt-banks-dybc-dc")
                        , ""
                        , false, false)
                .setDesc(new MultiLangEnumBridge("网银中合法的企业操作员号", "SdcsMetaDataImpl_6", "ebg-receipt-banks-dybc-dc"))
                , BankLoginConfigUtil.getMlBankLoginConfig(
                        CONST_ID
                        , new MultiLangEnumBridge("银行提供的固定编号", "SdcsMetaDataImpl_7", "ebg-receipt-banks-dybc-dc")
                        , ""
                        , false, false)
        );
    }
}
