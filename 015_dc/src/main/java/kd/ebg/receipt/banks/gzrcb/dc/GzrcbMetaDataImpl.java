/*
 * Describes the receipt channel for the GZRCB_DC bank version: its connection defaults, its
 * identity strings, the extra login form fields and the handler classes registered for it. Every
 * override only sets or returns fixed values. Setters store them in the FBEMetaDataTemplate base,
 * and the getters build new lists on each call, so every instance describes the same
 * configuration.
 */
package kd.ebg.receipt.banks.gzrcb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.receipt.banks.gzrcb.dc.constants.GzrcbDcConstants;
import kd.ebg.receipt.banks.gzrcb.dc.service.receipt.BankReceiptDownloadImpl;
import kd.ebg.receipt.banks.gzrcb.dc.service.receipt.BankReceiptFetchListImpl;
import kd.ebg.receipt.business.receipt.query.FileReceiptImpl;
import kd.ebg.receipt.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.receipt.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.receipt.common.framework.properties.BankPropertyConfig;

/**
 * Each getter returns a newly built list or object, so callers may change what they get without
 * affecting later calls.
 */
public class GzrcbMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {



	@Override
	public void baseConfigInit() {
		setExchangeProtocol("HTTP");
		// The value 3 matches the default of the "timeout" login field below. The unit comes from
		// the base template.
		setTimeOut(3);
		setCharSet("UTF-8");
	}

	@Override
	public void metaDataInit() {
		setBankName(GzrcbDcConstants.BANK_NAME);
		// bank version (dc: direct connect)
		setBankVersionID("GZRCB_DC");
		setBankShortName("GZRCB");
		setBankVersionName(GzrcbDcConstants.VERSION_NAME);
		setDescription(GzrcbDcConstants.DESCRIPTION);
		// Key names come from shared constants, so every place that reads GzrcbDcConstants sees
		// the same bank names.
		setKeyNames(GzrcbDcConstants.BANK_NAMES);
	}

	@Override
	public List<BankLoginConfig> getBankLoginExtraConfig() {
		// Builds five extra login fields in this order. ip and exchangePort start empty.
		// exchangeProtocol is fixed to "tcp" and made read-only. timeout defaults to "3". charset
		// is fixed to "GBK" and made read-only. The labels are localized through ResManager with
		// keys GzrcbMetaDataImpl_0 to GzrcbMetaDataImpl_4.
		return Lists.newArrayList(
				BankLoginConfigUtil.getBankLoginConfig("ip",
						ResManager.loadKDString("\u524d\u7f6e\u673aIP\u5730\u5740", "GzrcbMetaDataImpl_0", "ebg-receipt-banks-gzrcb-dc", new Object[0]), "", false, false),
				BankLoginConfigUtil.getBankLoginConfig("exchangePort", ResManager.loadKDString("\u901a\u4fe1\u7aef\u53e3", "GzrcbMetaDataImpl_1", "ebg-receipt-banks-gzrcb-dc", new Object[0]), "",
						false, false),
				BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol", ResManager.loadKDString("\u901a\u8baf\u534f\u8bae", "GzrcbMetaDataImpl_2", "ebg-receipt-banks-gzrcb-dc", new Object[0]),
						"tcp").set2ReadOnly(),
				BankLoginConfigUtil.getBankLoginConfig("timeout", ResManager.loadKDString("\u8d85\u65f6\u8bbe\u7f6e", "GzrcbMetaDataImpl_3", "ebg-receipt-banks-gzrcb-dc", new Object[0]), "3"),
				BankLoginConfigUtil.getBankLoginConfig("charset", ResManager.loadKDString("\u5b57\u7b26\u96c6", "GzrcbMetaDataImpl_4", "ebg-receipt-banks-gzrcb-dc", new Object[0]), "GBK")
						.set2ReadOnly()
		);
	}


	@Override
	public List<BankLoginConfig> getBankLoginReceiptBaseConfig() {
		// No receipt base login fields are declared for this version.
		return Lists.newArrayList();
	}



	@Override
	public List<Class<? extends IBankService>> getBizImplClasses() {
		// Registers three services: the download handler, which runs for DOWNLOADING tasks; the
		// fetch-list handler, which runs for PROCESSING tasks; and the shared FileReceiptImpl.
		return Lists.newArrayList(BankReceiptDownloadImpl.class,
				BankReceiptFetchListImpl.class,
				FileReceiptImpl.class);
	}

	@Override
	public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
		// No batch or detail sequence ID creators are used, so both lists are empty.
		return Lists.newArrayList();
	}

	@Override
	public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
		return Lists.newArrayList();
	}


	@Override
	public BankPropertyConfig getPropertyConfig() {
		// A new BankBusinessConfig is created on every call.
		return new BankBusinessConfig();
	}



}
