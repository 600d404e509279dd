package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.receipt.business.receipt.atom.AbstractBankExchangeImpl;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;

/**
 * Base of the bank plug-ins' balance reconciliation feedback (IBankBalanceReconciliation) over
 * the XML bank framework: pack, send over the bank login's connection, receive, parse.
 */
public abstract class AbstractBankBalanceReconciliationImpl extends AbstractBankExchangeImpl<BalanceReconciliationRequestEB, BalanceReconciliationResponseEB> implements IBankBalanceReconciliation {
}
