package kd.ebg.receipt.business.receipt.atom.reconciliation;

import kd.ebg.egf.common.framework.bank.api.IBankService;
import kd.ebg.egf.common.framework.bank.api.IBankServiceDesc;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.reconciliation.BankReconciliationHandleResponseEB;

/**
 * Statement task handle of a bank plug-in: fetches the statement file list of a task (task
 * PROCESSING) or downloads its files (task DOWNLOADING). The data of a successful response is a
 * List of ReconciliationDetail.
 */
public interface IBankReconciliationHandle extends IBankServiceDesc,
        IBankService<BankReconciliationHandleRequest, BankReconciliationHandleResponseEB, BankReconciliationHandleRequest> {

    /**
     * true: after the list is fetched the task stops at COMPLETED and the files are downloaded by a
     * later run; false: the download follows at once.
     */
    default boolean isBreak() {
        return false;
    }

    /**
     * Prepares the handle for the request; does nothing by default.
     */
    default void init(BankReconciliationHandleRequest request) {

    }
}
