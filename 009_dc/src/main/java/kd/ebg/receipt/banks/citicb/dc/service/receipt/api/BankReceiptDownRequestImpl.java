package kd.ebg.receipt.banks.citicb.dc.service.receipt.api;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

/**
 * Sends a ready-made receipt request (the request string: a GBK "stream" message of the receipt
 * list query or of DLEDCDTD) to the bank front machine over the login's connection and returns the
 * bank's raw reply as data; the callers build the message and read the reply.
 */
public class BankReceiptDownRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptDownRequestImpl.class);

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String requestStr = bankReceiptRequest.getRequestStr();
        // An empty request would not be sent at all, so it is refused here.
        if (EBGStringUtils.isEmpty(requestStr)) {
            throw new ReceiptException(ResManager.loadKDString("中信银行回单请求报文为空。", "BankReceiptDownRequestImpl_0", "ebg-receipt-banks-citicb-dc", new Object[0]));
        }
        return requestStr;
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String response) {
        if (EBGStringUtils.isEmpty(response)) {
            throw new ReceiptException(ResManager.loadKDString("中信银行返回的回单报文为空。", "BankReceiptDownRequestImpl_1", "ebg-receipt-banks-citicb-dc", new Object[0]));
        }
        logger.info("中信银行回单接口返回报文长度：{}", response.length());
        return BankReceiptResponseEB.success(response);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The message is written in the login's charset, which the header names.
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + IOUtils.getCharsetName());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "CITIC_DC_BankReceiptRequest";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中信银行回单接口请求", "BankReceiptDownRequestImpl_2", "ebg-receipt-banks-citicb-dc", new Object[0]);
    }
}
