package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.receipt.business.receipt.atom.AbstractBankExchangeImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationResponseEB;

/**
 * Base of the bank plug-ins' statement queries (IBankReconciliation) over the XML bank framework:
 * pack, send over the bank login's connection, receive, parse. A paged statement query uses the
 * paging of AbstractBankXmlImpl, kept in the context's running params ("pageKey", "lastPageKey")
 * where the plug-ins' packers and parsers read and write it.
 */
public abstract class AbstractBankReconciliationImpl extends AbstractBankExchangeImpl<BankReconciliationRequest, BankReconciliationResponseEB> implements IBankReconciliation {
}
