/*
 * Builds the signed receipt-query request and wraps the reply for this bank's receipt interface.
 * pack takes the account number from the request and loanFlag, transferFlowNo and seqNo from the
 * running parameters, then puts header and body together. It gets a signature over them from
 * SignService and puts a length field in front. pack turns response-log writing off on the shared
 * EBContext and parse turns it back on, so the two are meant to run in that order on one context.
 */
package kd.ebg.receipt.banks.czccb.dc.service.receipt.api;

import java.util.Objects;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.util.Packer;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.util.RequestPacker;
import kd.ebg.receipt.banks.czccb.dc.service.receipt.util.ResponseParser;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;

public class ReceiptQueryImpl extends AbstractBankReceiptImpl implements IBankReceipt {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptQueryImpl.class);

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Bank parameter selects the receipt interface; defaults to CBE030108
        String receiptCode = RequestContextUtils.getBankParameterValue("czccb_dc_receipt_code");
        if (Objects.equals(receiptCode, "CBE030106")) {
            return "CBE030106";
        } else {
            return "CBE030108";
        }
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String pack(BankReceiptRequest bankReceiptRequest) {
        String accNo = bankReceiptRequest.getAccNo();

        String loanFlag = RequestContextUtils.getRunningParam("loanFlag");
        String transferFlowNo = RequestContextUtils.getRunningParam("transferFlowNo");
        String seqNo = RequestContextUtils.getRunningParam("seqNo");

        String body = RequestPacker.receiptPackerBody(accNo, loanFlag, transferFlowNo, seqNo);
        // The header carries the code from getBizCode, so the czccb_dc_receipt_code bank parameter
        // also decides which code the header names.
        String header = RequestPacker.createHeadMessage(getBizCode());
        String reqMsg = header + body;
        // The signature covers exactly header plus body, so the body must not change after this
        // call.
        String signData = SignService.getSignData(reqMsg, "UTF-8");
        reqMsg = header + body + signData;
        // The length is measured over the full signed message, so it has to come after the
        // signature is appended.
        String strLen = Packer.getLength(reqMsg);
        // parse resets this flag.
        EBContext.getContext().setRemoveWriteResponseLog(true);
        return strLen + reqMsg;

    }

    @Override
    public BankReceiptResponseEB parse(BankReceiptRequest bankReceiptRequest, String responseStr) {
        EBContext.getContext().setRemoveWriteResponseLog(false);
        // Only replies shorter than 500 characters are logged, which keeps large receipt payloads
        // out of the log.
        if (responseStr.length() < 500) {
            logger.info("响应报文：\n" + responseStr);
        }

        // Success is returned unless receiptParser throws; the content depends entirely on that
        // parser.
        return BankReceiptResponseEB.success(ResponseParser.receiptParser(responseStr));
    }
}
