/*
 * Sends the electronic receipt information query through the common bank exchange. The caller
 * packs the message and stores the running parameter userPassword first; this class only passes
 * both on and hands the raw reply back for parsing.
 */
package kd.ebg.receipt.banks.zzb.dc.service.receipt.api;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

/**
 * Electronic receipt information query B2EDigitalReceiptInfoQuery: sends the message the caller
 * packed (RequestPack.receiptRequest) and returns the bank's raw reply; ReponsePars.receiptParser
 * reads the file name from it.
 */
public class ZzbBankReceiptNameRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    public static final String TRS_CODE = "B2EDigitalReceiptInfoQuery";

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        // The packed message is sent unchanged, so the caller's RequestPack.receiptRequest output
        // decides the whole body.
        return bankReceiptRequest.getRequestStr();
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        return BankReceiptResponseEB.success(responseStr);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The address reuses the detail query's builder, so the password comes from the running
        // parameter userPassword at call time; an empty password is sent as an empty value.
        factory.setUri(ZzbBankDetailRequestImpl.getUri(TRS_CODE));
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
        return ResManager.loadKDString("郑州银行电子回单信息查询。", "ZzbBankReceiptNameRequestImpl_0", "ebg-receipt-banks-zzb-dc", new Object[0]);
    }
}
