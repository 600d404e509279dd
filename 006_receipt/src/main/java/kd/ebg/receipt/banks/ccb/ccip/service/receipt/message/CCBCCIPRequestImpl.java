package kd.ebg.receipt.banks.ccb.ccip.service.receipt.message;

import java.time.LocalDate;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

import org.jdom2.Element;

/**
 * Sends one packed TX message (the request string) to the bank and answers the TX_INFO element of
 * its reply; a bank error code fails the call.
 */
public class CCBCCIPRequestImpl extends AbstractBankReceiptImpl implements IBankReceipt {

    public static final String URI = "/CCIP/ReceiptServlet";

    /**
     * Sends the TX message for the account and date and returns the TX_INFO of the answer.
     */
    public static Element send(String accNo, LocalDate transDate, Element tx) {
        BankReceiptRequest request = BankReceiptRequest.builder()
                .accNo(accNo)
                .transDate(transDate)
                .requestStr(CCBCCIPPacker.toXml(tx))
                .build();
        BankReceiptResponseEB response = new CCBCCIPRequestImpl().doBiz(request);
        return (Element) response.getData();
    }

    @Override
    public String pack(BankReceiptRequest request) {
        return request.getRequestStr();
    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest request, String responseStr) {
        return BankReceiptResponseEB.success(CCBCCIPParser.parseTxInfo(responseStr));
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri(URI);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CCB_CCIP_Request";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("建设银行现金直联版报文交易。", "CCBCCIPRequestImpl_0", "ebg-receipt-banks-ccb-ccip", new Object[0]);
    }
}
