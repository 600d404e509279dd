package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;

/**
 * Balance reconciliation feedback to the bank: whether the book balance agrees with the bank's
 * statement, and the difference with its cause when it does not.
 */
public interface IBankBalanceReconciliation extends IBankServiceDesc,
        IBankService<BalanceReconciliationRequestEB, BalanceReconciliationResponseEB, BalanceReconciliationRequestEB> {
}
