/*
 * Declares the metadata of this bank channel: connection defaults, names and version id, the
 * handler classes the framework picks from, and one extra login field for the communication
 * password. No batch or detail sequence creators are provided.
 */
package kd.ebg.receipt.banks.gdnxs.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.gdnxs.dc.service.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.gdnxs.dc.service.BankReceiptFetchImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;

/**
 * 广东农信直联版回单渠道：银行信息、回单服务类（取回单列表、下载回单文件、文件回单查询）和登录参数（通讯密码）。
 */
public class GdnxsMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {

    /**
     * Version id, also used as the bank version key in requests and tests.
     */
    public static final String VERSION_ID = "GDNXS_DC";

    /**
     * 通讯密码，交易明细查询和回单文件获取的请求地址都带上它。
     */
    public static final String USER_PASSWORD = "userPassword";

    @Override
    public void baseConfigInit() {
        // Default transport settings: HTTP, a timeout value of 3 and UTF-8 text.
        setExchangeProtocol("HTTP");
        setTimeOut(3);
        setCharSet("UTF-8");
    }

    @Override
    public void metaDataInit() {
        // The same resource key is used for both the bank name and the description.
        setBankName(ResManager.loadKDString("广东省农村信用社", "GdnxsMetaDataImpl_0", "ebg-receipt-banks-gdnxs-dc"));
        setBankVersionID(VERSION_ID);
        setBankShortName("GDNXS");
        setBankVersionName(ResManager.loadKDString("广东农信直联版", "GdnxsMetaDataImpl_1", "ebg-receipt-banks-gdnxs-dc"));
        setDescription(ResManager.loadKDString("广东省农村信用社", "GdnxsMetaDataImpl_0", "ebg-receipt-banks-gdnxs-dc"));
        // No key names are configured for this channel.
        setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // 处理中的任务走 BankReceiptFetchImpl，下载中的任务走 BankReceiptDownloadImpl，各自按 match() 选中。
        return Lists.newArrayList(FileReceiptImpl.class, BankReceiptFetchImpl.class, BankReceiptDownloadImpl.class);
    }

    @Override
    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        // An empty list: this channel creates no batch sequence ids.
        return Lists.newArrayList();
    }

    @Override
    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return Lists.newArrayList();
    }

    @Override
    public List<BankLoginConfig> getBankLoginExtraConfig() {
        // A single extra login field, marked as a password by set2password.
        return Lists.newArrayList(
                BankLoginConfigUtil.getMlBankLoginConfig(USER_PASSWORD,
                                new MultiLangEnumBridge("通讯密码", "GdnxsMetaDataImpl_2", "ebg-receipt-banks-gdnxs-dc"),
                                "", false, false)
                        .set2password());
    }
}
