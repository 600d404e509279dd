/*
 * Supplies the shared metadata and login-configuration form for receipt-download bank versions
 * reached through an HTTP(S) gateway. Subclasses set the inherited bank identity fields and
 * override the hook methods. getBankVersionMetaInfo calls metaDataInit, reads an optional per-bank
 * concurrency count from system configuration and packs the inherited fields into a
 * BankVersionMetaInfo. getBankLoginConfig calls baseConfigInit, then joins the front, extra, PGP,
 * receipt and reconciliation groups in that order, tagging each entry with its group type.
 */
package kd.ebg.receipt.common.framework.bank.meta.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.ebg.egf.common.constant.PropertiesOptions;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.framework.meta.MetaDataConfigType;
import kd.ebg.egf.common.model.bank.ShowByFieldAndVal;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataInfo;
import kd.ebg.receipt.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;
import kd.sdk.annotation.SdkDeprecated;

public abstract class OPAMetaDataTemplate extends BankMetaDataInfo implements BankMetaDataCollector {
    /**
     * No setter exists for protocol, timeout or charset, so the front form always offers https, 3
     * minutes and GBK as its defaults.
     */
    private String protocol = "https";
    private int timeout = 3;
    private String charset = "GBK";
    //地址默认为空
    private String uri = "";
    //通信密码
    public static String ZBankCipher = "z_bank_pwd";
//    私钥文件
    public static String PrivateKey = "private_key";
//    私钥密码
    public static String PrivateKeySecret = "private_key_secret";
//    公钥文件
    public static String PublicKey = "public_key";
//    公钥密码
    public static String PublicKeySecret = "public_key_secret";

    /**
     * Only getBankFrontConfig reads uri, so setUri must run before getBankLoginConfig for the new
     * value to appear as the exchangeUri default.
     */
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public BankVersionMetaInfo getBankVersionMetaInfo() {
        // Runs first so that the inherited fields read below already hold the subclass's values.
        metaDataInit();
        // The key is built per bank, e.g. bankShortName "ABC" reads the property
        // "ABC_concurrentCount".
        String key = bankShortName + "_concurrentCount";
        int concurrentCount = 0;//默认服务器并发设置为0
        // A missing or empty property keeps 0. A value such as "8" gives 8. A non-numeric value
        // such as "x" throws inside parseInt, the exception is swallowed and 0 stays.
        try {
            if (!StringUtils.isEmpty(ConfigurationUtil.getString(key))) {
                int temp = Integer.parseInt(ConfigurationUtil.getString(key));
                if (temp != concurrentCount)
                    concurrentCount = temp;
            }
        } catch (Exception e) {
        }

        return (BankVersionMetaInfo.builder()).bankShortName(bankShortName)
                .bankName(bankName)
                .bankVersionID(bankVersionID)
                .bankVersionName(bankVersionName)
                .description(description)
                .keyNames(keyNames)
                .isSupportReconciliation(isSupportReconciliation)
                .isReconciliationOfAccNo(isReconciliationOfAccNo)
                .concurrentCount(concurrentCount)
                .build();
    }

    @Override
    @SdkDeprecated
    public List<BankLoginConfig> getBankLoginConfig() {
        // Runs first so that host and port are set before the front group and the proxy port entry
        // read them.
        baseConfigInit();
        // Entries are appended group by group, so the form lists front, extra, PGP, proxy, receipt
        // and reconciliation settings in this order.
        List<BankLoginConfig> bankLoginConfig = new ArrayList<>(16);
        List<BankLoginConfig> configs;
        configs = this.getBankFrontConfig();
        for (BankLoginConfig config : configs) config.setType(MetaDataConfigType.BASE_CONFIG.getName());
        bankLoginConfig.addAll(configs);

        configs = this.getBankLoginExtraConfig();
        for (BankLoginConfig config : configs) config.setType(MetaDataConfigType.EXTRA_CONFIG.getName());
        bankLoginConfig.addAll(configs);

        configs = this.getBankPGPConfig();
        for (BankLoginConfig config : configs) config.setType(MetaDataConfigType.PGP_CONFIG.getName());
        bankLoginConfig.addAll(configs);

        //回单默认配置
        configs = this.getBankLoginReceiptBaseConfig();

        // Records whether the subclass's receipt entries already include isCheckOFDSign, so the
        // default OFD entry below is not added a second time. Each receipt entry needs a non-null
        // key for the check.
        boolean isShowOFDSignConfig = false;
        for (BankLoginConfig config : configs){
            config.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
            if (Objects.equals(config.getKey().getBankConfigId(), "isCheckOFDSign")){
                isShowOFDSignConfig = true;
            }
        }

        // These two proxy entries go straight into the result before the receipt list is appended.
        // They therefore come ahead of the subclass's receipt entries, though all carry the
        // receipt type.
        if (isSupportProxyDownload){
            BankLoginConfig isSupportProxyDownloadConfig = BankLoginConfigUtil.getMlBankLoginConfig("receipt_proxy_download_switch", new MultiLangEnumBridge("是否通过前置机代理获取","OPAMetaDataTemplate_29", "ebg-receipt-common"), new MultiLangEnumBridge("建议公有云客户使用，需要在前置机服务器上部署金蝶代理程序。","OPAMetaDataTemplate_30", "ebg-receipt-common"), Lists.newArrayList(new MultiLangEnumBridge[]{PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME}), Lists.newArrayList(new String[]{"true", "false"}), "false", false, false, false);
            isSupportProxyDownloadConfig.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
            bankLoginConfig.add(isSupportProxyDownloadConfig);

            // Takes the inherited port as its default, accepts only integers up to 65535, and is
            // shown only while receipt_proxy_download_switch has the value "true".
            BankLoginConfig receiptProxyFileConfig = BankLoginConfigUtil.getMlBankLoginConfig("receipt_proxy_file_port",new MultiLangEnumBridge("电子回单文件服务端口","OPAMetaDataTemplate_31", "ebg-receipt-common"), new MultiLangEnumBridge("金蝶代理程序中的电子回单文件服务端口，需要首先在前置机上安装金蝶代理程序。","OPAMetaDataTemplate_32", "ebg-receipt-common"),  port,false,false).set2Integer().set2MaxValueNum(65535);
            receiptProxyFileConfig.setShowByFieldAndVal(new ShowByFieldAndVal("receipt_proxy_download_switch","true"));
            bankLoginConfig.add(receiptProxyFileConfig);
        }

        //需要显示且回单配置中尚未包含时，追加OFD验签配置
        if (isShowOFDSignConfig() && !isShowOFDSignConfig){
            BankLoginConfig ofdConfig = BankLoginConfigUtil.getMlBankLoginConfig("isCheckOFDSign", new MultiLangEnumBridge("是否对OFD回单及对账单文件验签","OPAMetaDataTemplate_26", "ebg-receipt-common"), new MultiLangEnumBridge("默认需要验签，选择否时关闭验签功能。","OPAMetaDataTemplate_27", "ebg-receipt-common"), Lists.newArrayList(new MultiLangEnumBridge[]{PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME}), Lists.newArrayList(new String[]{"true", "false"}), "true", false, false, false);
            ofdConfig.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
            // Appends to the list returned by getBankLoginReceiptBaseConfig, so an override must
            // return a mutable list. The entry then reaches the result through the addAll below.
            configs.add(ofdConfig);
        }
        bankLoginConfig.addAll(configs);

        // The reconciliation group is only requested when the inherited isSupportReconciliation
        // flag is true, so getReconciliationConfig is not called otherwise.
        if (this.isSupportReconciliation) {
            configs = this.getReconciliationConfig();
            for (BankLoginConfig config : configs) config.setType(MetaDataConfigType.RECONCILIATION_CONFIG.getName());
            bankLoginConfig.addAll(configs);
        }
        return bankLoginConfig;
    }

    /**
     * ip and exchangePort take their defaults from the inherited host and port fields. protocol
     * and charset are marked read-only, so users see them but cannot edit them.
     */
    public List<BankLoginConfig> getBankFrontConfig() {
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("ip", ResManager.loadKDString("服务网关地址", "OPAMetaDataTemplate_0", "ebg-receipt-common"), host, false, false),
                BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("服务端口", "OPAMetaDataTemplate_1", "ebg-receipt-common"), this.port, false, false),
                BankLoginConfigUtil.getBankLoginConfig("exchangeUri", ResManager.loadKDString("服务uri地址", "OPAMetaDataTemplate_2", "ebg-receipt-common"), this.uri, false, true),
                BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol", ResManager.loadKDString("通讯协议", "OPAMetaDataTemplate_3", "ebg-receipt-common"), this.protocol).set2ReadOnly(),
                BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("超时设置(min)", "OPAMetaDataTemplate_4", "ebg-receipt-common"), String.valueOf(this.timeout)),
                //缺省是GBK
                BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("字符集", "OPAMetaDataTemplate_5", "ebg-receipt-common"), this.charset).set2ReadOnly()
        );
    }


    /**
     * 额外银企设置，默认为空
     *
     */
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Returns a new mutable list on each call. Overrides add bank-specific fields, which
        // getBankLoginConfig tags as extra settings.
        return Lists.newArrayList();
    }

    private List<BankLoginConfig> getBankPGPConfig() {
        // When enabled, the group has five entries: two key files with an "upload" input, their
        // passwords and the communication password, all defaulting to empty. Overriding
        // isUseBankPGPConfig to return false drops the whole group.
        if(isUseBankPGPConfig()){
            return Lists.newArrayList(
                                   BankLoginConfigUtil.getBankLoginConfig(PrivateKey,
                                           ResManager.loadKDString("私钥文件", "OPAMetaDataTemplate_6", "ebg-receipt-common"),
                                           "",false,false,"upload"),

                                   BankLoginConfigUtil.getBankLoginConfig(PrivateKeySecret,
                                           ResManager.loadKDString("私钥密码", "OPAMetaDataTemplate_7", "ebg-receipt-common"),
                                           "", false, true, true),

                                  BankLoginConfigUtil.getBankLoginConfig(PublicKey,
                                          ResManager.loadKDString("公钥文件", "OPAMetaDataTemplate_8", "ebg-receipt-common"),
                                          "", false, false, "upload"),

                                  BankLoginConfigUtil.getBankLoginConfig(PublicKeySecret,
                                          ResManager.loadKDString("公钥密码", "OPAMetaDataTemplate_9", "ebg-receipt-common"),
                                          "", false, true, true),

                                   BankLoginConfigUtil.getBankLoginConfig(ZBankCipher,
                                           ResManager.loadKDString("通信密码", "OPAMetaDataTemplate_10", "ebg-receipt-common"),
                                           "",false, true, true)
             );
        }else{
            return Lists.newArrayList();
        }

    }

    public List<BankLoginConfig> getBankLoginReceiptBaseConfig(){
        // A new ArrayList is returned because getBankLoginConfig may append the OFD entry to it.
        // Overrides should keep it mutable for the same reason.
        return Lists.newArrayList();
    }
    /**
     * 是否使用默认银行私钥配置,默认使用
     */
    public boolean isUseBankPGPConfig(){
        // Defaults to true, so every subclass gets the key-file group unless it overrides this.
        return true;
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return null;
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
        return null;
    }

    @Override
    public boolean showInJdy() {
        return true;
    }

    public List<BankLoginConfig> getReconciliationConfig() {
        // Offers a single yes/no switch that defaults to "false". Its labels are loaded under
        // FBEMetaDataTemplate resource keys in the ebg-receipt-common bundle.
        return Lists.newArrayList(BankLoginConfigUtil.getMlBankLoginConfig("isSupportReconciliation",
                new MultiLangEnumBridge("是否需要对账单。","FBEMetaDataTemplate_7", "ebg-receipt-common"),
                new MultiLangEnumBridge("是否需要对账单，默认为否。", "FBEMetaDataTemplate_8", "ebg-receipt-common"),
                Lists.newArrayList(new MultiLangEnumBridge[]{PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME}),
                Lists.newArrayList(new String[]{"true", "false"}),
                "false", false, false,false
        ));
    }
}
