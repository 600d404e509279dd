/*
 * Marker contract that joins the bank service description with a bank service typed on
 * BankReceiptRequest and BankReceiptResponseEB, adding no methods of its own.
 */
package kd.ebg.receipt.business.receipt.atom;

import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IBankReceipt extends IBankServiceDesc, IBankService<BankReceiptRequest,BankReceiptResponseEB,BankReceiptRequest> {
}
