package kd.ebg.receipt.banks.zzb.dc.service.receipt.api;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

/**
 * Receipt file download trade B2EDigitalReceiptDownload: has the bank put one receipt file (the
 * running parameter fileName) into the front machine's receipt folder. The file name and the
 * journal number (running parameter ERPJNLNO) travel in the address; no message body is sent. The
 * bank's raw reply is returned for ReponsePars.downloadParser.
 */
public class ZzbBankReceiptDwonloadRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    public static final String TRS_CODE = "B2EDigitalReceiptDownload";

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        return "";
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(ZzbBankDetailRequestImpl.getUri(TRS_CODE)
                + "&fileName=" + ZzbBankDetailRequestImpl.encode(RequestContextUtils.getRunningParam("fileName"))
                + "&ERPJNLNO=" + ZzbBankDetailRequestImpl.encode(RequestContextUtils.getRunningParam("ERPJNLNO")));
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return TRS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("郑州银行电子回单文件下载。", "ZzbBankReceiptDwonloadRequestImpl_0", "ebg-receipt-banks-zzb-dc", new Object[0]);
    }
}
