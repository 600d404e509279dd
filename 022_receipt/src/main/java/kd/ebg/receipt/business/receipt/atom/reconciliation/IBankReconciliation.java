package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;

/**
 * A bank's statement (reconciliation) query: statement lists, statement file names and the like.
 */
public interface IBankReconciliation extends IBankServiceDesc,
        IBankService<BankReconciliationRequest, BankReconciliationResponseEB, BankReconciliationRequest> {
}
