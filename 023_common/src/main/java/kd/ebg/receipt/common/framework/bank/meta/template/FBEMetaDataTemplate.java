/*
 * Builds the metadata a bank version reports: a version summary whose concurrency count is read
 * from system configuration, and an ordered list of login configuration entries grouped by type.
 * getBankVersionMetaInfo and getBankLoginConfig each call an inherited init method first, then
 * read inherited fields such as bankShortName, host, port and the support flags.
 * getBankLoginConfig pulls each group from an overridable hook method and stamps every entry with
 * a MetaDataConfigType name. It appends built-in receipt entries only when the hook's list lacks
 * an entry with the same config id. The remaining methods return empty lists, null or false as
 * defaults.
 */
package kd.ebg.receipt.common.framework.bank.meta.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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

/**
 * Abstract base for a bank version: it inherits its metadata fields from BankMetaDataInfo, answers
 * the BankMetaDataCollector calls, and leaves public hook methods that subclasses can override to
 * add or replace entries.
 */
public abstract class FBEMetaDataTemplate extends BankMetaDataInfo implements BankMetaDataCollector {


    /**
     * metaDataInit runs before any field is read, so the builder receives the field values as they
     * stand after that call. The count comes from the key built from the short name: bankShortName
     * "ABC" gives key "ABC_concurrentCount". A stored "8" yields 8. An empty value, or one that
     * fails to parse such as "8a", leaves the default 0.
     */
    @Override
    public BankVersionMetaInfo getBankVersionMetaInfo() {
        metaDataInit();

        String dLockNum = bankShortName + "_concurrentCount";
        int concurrentCount = 0;
        // Any exception from the lookup or from Integer.parseInt is swallowed here, so a bad
        // setting never makes this method fail; it reports 0 instead.
        try {
            if (!StringUtils.isEmpty(ConfigurationUtil.getString(dLockNum))) {
                int temp = Integer.parseInt(ConfigurationUtil.getString(dLockNum));
                if (temp != concurrentCount) {
                    concurrentCount = temp;
                }
            }
        } catch (Exception e) {
            //ignore
        }
        // concurrentCount is the only value derived in this method; every other builder argument
        // is copied straight from an inherited field.
        return BankVersionMetaInfo.builder().bankShortName(bankShortName)
                .bankName(bankName)
                .bankVersionID(bankVersionID)
                .bankVersionName(bankVersionName)
                .description(description)
                .keyNames(keyNames)
                .concurrentCount(concurrentCount)
                .isSupportReconciliation(isSupportReconciliation)
                .isReconciliationOfAccNo(isReconciliationOfAccNo)
                .isBreakRemoveTodayDetail(isBreakRemoveTodayDetail)
                .build();
    }

    /**
     * The result keeps this group order: base, front proxy, extra, achieve way, the two proxy
     * download entries, receipt base entries with their defaults, then reconciliation.
     * baseConfigInit runs before any hook is called. Each loop overwrites the type a hook may have
     * set, so an entry always lands in the group of the hook that returned it.
     */
    @Override
    public List<BankLoginConfig> getBankLoginConfig() {
        baseConfigInit();

        // Capacity 16 only sizes the first backing array; the list grows as groups are appended.
        List<BankLoginConfig> bankLoginConfig = new ArrayList<>(16);

        // 基本配置
        List<BankLoginConfig> configs = getBankFrontConfig();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.BASE_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);

        //前置机代理相关配置
        configs = getFrontProxyConfig();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.PROXY_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);

        // 额外配置
        configs = getBankLoginExtraConfig();
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.EXTRA_CONFIG.getName());
        }
        bankLoginConfig.addAll(configs);

        // 回单获取方式配置
        if (showAchieveWay()) {
            // Achieve-way entries are included only when showAchieveWay() returns true; otherwise
            // the group is absent from the result.
            configs = getBankLoginReceiptAchieveWayConfig();
            for (BankLoginConfig config : configs) {
                config.setType(MetaDataConfigType.RECEIPT_ACHIEVEWAY_CONFIG.getName());
            }
            bankLoginConfig.addAll(configs);
        }

        // 回单基本配置
        configs = getBankLoginReceiptBaseConfig();
        // Each flag records whether the subclass's receipt base list already holds an entry with
        // that config id, so a built-in default is not added twice. The local isShowOFDSignConfig
        // means "already present" and is separate from the isShowOFDSignConfig() method tested
        // later.
        boolean isContainTodayReceiptConfig = false;
        boolean isShowOFDSignConfig = false;
        boolean isContainsSupportBatchDownloadHistoryConfig = false;
        for (BankLoginConfig config : configs) {
            config.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());

            // Every entry must have a non-null key, since getKey() is dereferenced; a null config
            // id just compares unequal through Objects.equals.
            if (Objects.equals(config.getKey().getBankConfigId(), "is_support_today_receipt")) {
                isContainTodayReceiptConfig = true;
            }
            if (Objects.equals(config.getKey().getBankConfigId(), "isCheckOFDSign")) {
                isShowOFDSignConfig = true;
            }

            if (Objects.equals(config.getKey().getBankConfigId(), "is_support_batch_download")) {
                isContainsSupportBatchDownloadHistoryConfig = true;
            }
        }

        // Both proxy download entries go straight into the result, ahead of the receipt base list,
        // although they also carry the RECEIPT_CONFIG type.
        if (isSupportProxyDownload) {
            BankLoginConfig isSupportProxyDownloadConfig = BankLoginConfigUtil.getMlBankLoginConfig("receipt_proxy_download_switch",
                    new MultiLangEnumBridge("是否通过前置机代理获取", "FBEMetaDataTemplate_29",
                            "ebg-receipt-common"),
                    new MultiLangEnumBridge("建议公有云客户使用，需要在前置机服务器上部署金蝶代理程序。", "FBEMetaDataTemplate_30", "ebg-receipt-common"),
                    Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                    Lists.newArrayList("true", "false"),
                    "false",
                    false,
                    false,
                    false

            );
            isSupportProxyDownloadConfig.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());

            bankLoginConfig.add(isSupportProxyDownloadConfig);
            // The inherited port is reused as this entry's default, the same value that
            // exchangePort shows. The entry is an integer capped at 65535.
            BankLoginConfig receiptProxyFileConfig = BankLoginConfigUtil.getMlBankLoginConfig("receipt_proxy_file_port",
                    new MultiLangEnumBridge("电子回单文件服务端口", "FBEMetaDataTemplate_31",
                            "ebg-receipt-common"),
                    new MultiLangEnumBridge(
                            "金蝶代理程序中的电子回单文件服务端口，需要首先在前置机上安装金蝶代理程序。", "FBEMetaDataTemplate_32", "ebg-receipt-common"),
                    port,
                    false,
                    false
            ).set2Integer().set2MaxValueNum(65_535);
            receiptProxyFileConfig.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
            // The port entry shows only while receipt_proxy_download_switch holds "true". That
            // happens when Yes is picked, because the option names and the values "true" and
            // "false" are paired by position.
            receiptProxyFileConfig.setShowByFieldAndVal(new ShowByFieldAndVal("receipt_proxy_download_switch", "true"));
            bankLoginConfig.add(receiptProxyFileConfig);
        }


        // Built-in defaults go into configs, the receipt base list, rather than into the result,
        // so that list must accept add. Example: a subclass whose isSupportBatchDownloadHistory()
        // returns true and that already lists is_support_batch_download gets no second copy.
        if (isSupportBatchDownloadHistory() && !isContainsSupportBatchDownloadHistoryConfig) {
            BankLoginConfig config = BankLoginConfigUtil.getMlBankLoginConfig("is_support_batch_download",
                    new MultiLangEnumBridge("是否支持批量下载历史回单", "FBEMetaDataTemplate_33",
                            "ebg-receipt-common"),
                    new MultiLangEnumBridge("1.是否支持批量下载历史回单，默认不支持。", "FBEMetaDataTemplate_34", "ebg-receipt-common"),
                    Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                    Lists.newArrayList("true", "false"),
                    "false",
                    false,
                    false,
                    false

            );
            config.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
            configs.add(config);
        }


        // The same duplicate guard applies to the today-receipt switch, which defaults to "false".
        if (isSupportTodayReceipt() && !isContainTodayReceiptConfig) {
            BankLoginConfig todayReceiptConfig = BankLoginConfigUtil.getMlBankLoginConfig("is_support_today_receipt",
                    new MultiLangEnumBridge("是否支持当日回单", "FBEMetaDataTemplate_0",
                            "ebg-receipt-common"),
                    new MultiLangEnumBridge("1.如果支持，则会自动创建当日回单", "FBEMetaDataTemplate_1", "ebg-receipt-common"),
                    Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                    Lists.newArrayList("true", "false"),
                    "false",
                    false,
                    false,
                    false

            );
            todayReceiptConfig.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
            configs.add(todayReceiptConfig);
        }
        // The OFD verification switch defaults to "true", unlike the other switches here, so
        // verification stays on unless No is chosen.
        if (isShowOFDSignConfig() && !isShowOFDSignConfig) {
            BankLoginConfig ofdConfig = BankLoginConfigUtil.getMlBankLoginConfig("isCheckOFDSign",
                    new MultiLangEnumBridge("是否对OFD回单及对账单文件验签", "FBEMetaDataTemplate_26",
                            "ebg-receipt-common"),
                    new MultiLangEnumBridge("默认需要验签，选择否时关闭验签功能。", "FBEMetaDataTemplate_27", "ebg-receipt-common"),
                    Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                    Lists.newArrayList("true", "false"),
                    "true",
                    false,
                    false,
                    false

            );
            ofdConfig.setType(MetaDataConfigType.RECEIPT_CONFIG.getName());
            configs.add(ofdConfig);
        }

        // The receipt group is appended only now, so any defaults added above sit at the end of
        // that group.
        bankLoginConfig.addAll(configs);

        // The reconciliation group appears only when the inherited isSupportReconciliation flag is
        // true; the switch it then shows defaults to "false".
        if (isSupportReconciliation) {
            configs = getReconciliationConfig();
            for (BankLoginConfig config : configs) {
                config.setType(MetaDataConfigType.RECONCILIATION_CONFIG.getName());
            }
            bankLoginConfig.addAll(configs);
        }

        return bankLoginConfig;
    }

    /**
     * Returns null rather than an empty list, so callers must check for null unless a subclass
     * overrides this.
     */
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        return null;
    }

    // 获取基本配置
    public List<BankLoginConfig> getBankFrontConfig() {

        // Five entries in fixed order, all from inherited fields: ip from host, exchangePort from
        // port capped at 65535, and timeout turned to text by String.valueOf (3 becomes "3") and
        // marked integer. protocol and charset are set read-only, so they are shown but cannot be
        // edited.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("ip",
                        new MultiLangEnumBridge("前置机IP地址", "FBEMetaDataTemplate_2",
                                "ebg-receipt-common"),
                        host,
                        false,
                        false//默认false
                ),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangePort",
                        new MultiLangEnumBridge("端口号", "FBEMetaDataTemplate_3",
                                "ebg-receipt-common"),
                        port,
                        false,
                        false
                ).set2Integer().set2MaxValueNum(65_535),
                BankLoginConfigUtil.getMlBankLoginConfig("exchangeProtocol",
                        new MultiLangEnumBridge("通讯协议", "FBEMetaDataTemplate_4",
                                "ebg-receipt-common"),
                        protocol
                ).set2ReadOnly(),

                BankLoginConfigUtil.getMlBankLoginConfig("timeout",
                        new MultiLangEnumBridge("超时设置(min)", "FBEMetaDataTemplate_5",
                                "ebg-receipt-common"),
                        String.valueOf(timeout)
                ).set2Integer(),
                BankLoginConfigUtil.getMlBankLoginConfig("charset",
                        new MultiLangEnumBridge("字符集", "FBEMetaDataTemplate_6",
                                "ebg-receipt-common"),
                        charset
                ).set2ReadOnly()
        );

    }

    // 获取前置机代理相关配置
    public List<BankLoginConfig> getFrontProxyConfig() {
        // Returns a new empty list, so the PROXY_CONFIG group contributes nothing unless
        // overridden.
        return Lists.newArrayList();
    }

    /*
     * 返回对账相关配置
     **/
    public List<BankLoginConfig> getReconciliationConfig() {
        // A single yes/no entry defaulting to "false". getBankLoginConfig calls this only when
        // isSupportReconciliation is true.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("isSupportReconciliation",
                        new MultiLangEnumBridge("是否需要对账单。", "FBEMetaDataTemplate_7",
                                "ebg-receipt-common"),
                        new MultiLangEnumBridge("是否需要对账单，默认为否。", "FBEMetaDataTemplate_8", "ebg-receipt-common"),
                        Lists.newArrayList(PropertiesOptions.YES_NAME, PropertiesOptions.NO_NAME),
                        Lists.newArrayList("true", "false"),
                        "false",
                        false,
                        false,
                        false

                )
        );
    }

    @SdkDeprecated
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // Empty by default, so the EXTRA_CONFIG group adds nothing.
        return Lists.newArrayList();
    }

    // 回单获取方式配置
    public List<BankLoginConfig> getBankLoginReceiptAchieveWayConfig() {
        // The first entry picks the retrieval way, with stored values "bank_login" or "sftp" and
        // default "bank_login". The SFTP and front proxy entries after it all start empty, and
        // both port entries are integers capped at 65535. front_proxy_ip uses the same bridge for
        // its label and its tip.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig("receipt_achieve_way",
                        new MultiLangEnumBridge("回单获取方式", "FBEMetaDataTemplate_11",
                                "ebg-receipt-common"),
                        new MultiLangEnumBridge("1.通过前置机代理程序获取，前置机代理程序须部署在银行推送文件所在的服务器上；" +
                                "2.如果银行提供公网sftp服务，可以通过远程sftp获取", "FBEMetaDataTemplate_12", "ebg-receipt-common"),
                        Lists.newArrayList(PropertiesOptions.FRONT_PROXY_NAME, PropertiesOptions.REMOTE_SFTP_ACHIEVE_NAME),
                        Lists.newArrayList("bank_login", "sftp"),
                        "bank_login",
                        false,
                        false,
                        false

                ),
                BankLoginConfigUtil.getMlBankLoginConfig("bank_ftp_ip",
                        new MultiLangEnumBridge("银行SFTP服务器IP地址", "FBEMetaDataTemplate_13",
                                "ebg-receipt-common"),
                        new MultiLangEnumBridge("银行SFTP服务器IP地址。如测试连接失败，在回单程序服务器上安装winscp，再测试连接。", "FBEMetaDataTemplate_14", "ebg-receipt-common"),
                        "",
                        false,
                        true,
                        false

                ),
                BankLoginConfigUtil.getMlBankLoginConfig("bank_ftp_port",
                        new MultiLangEnumBridge("银行SFTP端口", "FBEMetaDataTemplate_15",
                                "ebg-receipt-common"),
                        "",
                        false,
                        true
                ).set2Integer().set2MaxValueNum(65_535),

                BankLoginConfigUtil.getMlBankLoginConfig("ftp_path",
                        new MultiLangEnumBridge("银行SFTP文件保存子路径", "FBEMetaDataTemplate_16",
                                "ebg-receipt-common"),
                        new MultiLangEnumBridge("一般银行使用SFTP传输文件时默认为空即可，如果填入则使用分隔符，例如：/download。", "FBEMetaDataTemplate_17", "ebg-receipt-common"),
                        "",
                        false,
                        true),
                BankLoginConfigUtil.getMlBankLoginConfig("ftp_user_name",
                        new MultiLangEnumBridge("登录SFTP服务器使用的用户名", "FBEMetaDataTemplate_18",
                                "ebg-receipt-common"),
                        "",
                        false,
                        true),

                BankLoginConfigUtil.getMlBankLoginConfig("ftp_password",
                        new MultiLangEnumBridge("登录SFTP服务器使用的密码", "FBEMetaDataTemplate_19",
                                "ebg-receipt-common"),
                        "",
                        false,
                        true,
                        true

                ),
                BankLoginConfigUtil.getMlBankLoginConfig("ftp_cert_path",
                        new MultiLangEnumBridge("SFTP本机证书文件", "FBEMetaDataTemplate_20",
                                "ebg-receipt-common"),
                        "",
                        false,
                        true,
                        "upload"

                ),
                BankLoginConfigUtil.getMlBankLoginConfig("front_proxy_ip",
                        new MultiLangEnumBridge("前置机代理程序IP", "FBEMetaDataTemplate_21",
                                "ebg-receipt-common"),
                        new MultiLangEnumBridge("前置机代理程序IP", "FBEMetaDataTemplate_21",
                                "ebg-receipt-common"),
                        "",
                        false,
                        true
                ),
                BankLoginConfigUtil.getMlBankLoginConfig("front_proxy_port",
                        new MultiLangEnumBridge("电子回单文件服务端口", "FBEMetaDataTemplate_22",
                                "ebg-receipt-common"),
                        new MultiLangEnumBridge(
                                "金蝶代理程序中的电子回单文件服务端口，需要首先在前置机上安装金蝶代理程序。", "FBEMetaDataTemplate_23", "ebg-receipt-common"),
                        "",
                        false,
                        true
                ).set2Integer().set2MaxValueNum(65_535),
                BankLoginConfigUtil.getMlBankLoginConfig("front_proxy_path",
                        new MultiLangEnumBridge("文件保存路径", "FBEMetaDataTemplate_24",
                                "ebg-receipt-common"),
                        new MultiLangEnumBridge("银行回单文件推送目录。", "FBEMetaDataTemplate_25", "ebg-receipt-common"),
                        "",
                        false,
                        true
                )
        );
    }

    @SdkDeprecated
    public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
        // Returns a new mutable list. getBankLoginConfig appends its built-in receipt defaults to
        // this same list, so an override must return a list that supports add whenever a default
        // may be appended.
        return Lists.newArrayList();
    }


    @Override
    @SdkDeprecated
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list means no batch sequence id creator classes are declared by default.
        return Lists.newArrayList();
    }

    @Override
    @SdkDeprecated
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        // An empty list means no detail sequence id creator classes are declared by default.
        return Lists.newArrayList();
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // Returns null, so callers must handle a missing property config unless a subclass
        // supplies one.
        return null;
    }

    @Override
    public boolean showInJdy() {
        // Returns false unless a subclass overrides it.
        return false;
    }


    public boolean isSupportBatchDownloadHistory() {
        // Defaults to false, so getBankLoginConfig adds the is_support_batch_download switch only
        // for a subclass that returns true here.
        return false;
    }
}
