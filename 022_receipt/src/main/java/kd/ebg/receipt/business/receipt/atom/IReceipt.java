package kd.ebg.receipt.business.receipt.atom;

import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.receipt.business.receipt.bank.ReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.ReceiptResponseEB;

/**
 * Receipt query of a bank version, answered to the receipt service method and to the download of
 * message-format receipts.
 */
public interface IReceipt extends IBankServiceDesc, IBankService<ReceiptRequest, ReceiptResponseEB, ReceiptRequest> {

    /**
     * Whether a query must hold the front-end lock of the bank version while it runs.
     */
    boolean needLock();

    /**
     * Runs the query; by default the service's doBiz.
     */
    default ReceiptResponseEB queryReceipt(ReceiptRequest request) {
        return doBiz(request);
    }
}
