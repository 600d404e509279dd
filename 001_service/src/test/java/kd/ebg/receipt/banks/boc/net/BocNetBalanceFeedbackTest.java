/*
 * Exercises BOC-NET balance feedback on a statement the way the host does. It prepares one
 * statement and the AGR1 agreement, sets up the bank context, gets the IBankBalanceReconciliation
 * for the BOC_NET version from the bundle and calls doBiz. Feedback on a statement the bank knows
 * must succeed and leave one line in feedback.txt. Feedback on an unknown number must be refused
 * with bank code B202.
 */
package kd.ebg.receipt.banks.boc.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.BankRunFixture;
import kd.ebg.receipt.business.receipt.atom.reconciliation.IBankBalanceReconciliation;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationRequestEB;
import kd.ebg.receipt.business.receipt.bank.task.balanceReconciliation.BalanceReconciliationResponseEB;
import kd.ebg.receipt.common.framework.frame.BankBundleManager;

import org.junit.jupiter.api.Test;

/**
 * The platform's balance feedback on a statement (b2e0360) as the host calls it: the login's context, the
 * bank's IBankBalanceReconciliation from the bundle, doBiz.
 */
class BocNetBalanceFeedbackTest {

    @Test
    void aKnownStatementIsAcceptedAnUnknownOneRefused() throws Exception {
        BocNetTestSupport.start();
        BocNetTestSupport.statements(1);
        BocNetTestSupport.tenant("AGR1", false);
        BankBundleManager bundle = BankBundleManager.getInstance();
        BocNetTestSupport.bankContext();
        // Follows the "ST" + D1S + index pattern written by BocNetTestSupport.statements, so index
        // 1 names the one statement prepared above.
        String statement = "ST" + BankRunFixture.D1S + 1;
        BalanceReconciliationResponseEB accepted = feedback(bundle, statement);
        assertTrue(accepted.isSuccess(), accepted.getBankMessage());
        // The recorded line holds the statement number, then 1, then an empty last field.
        assertEquals(statement + "|1|", BocNetTestSupport.read("feedback.txt").trim());

        BalanceReconciliationResponseEB refused = feedback(bundle, "ST-UNKNOWN");
        assertFalse(refused.isSuccess());
        assertEquals("B202", refused.getBankCode());
        // Removes the context set by bankContext so it does not carry over into other tests.
        EBContext.destroy();
    }

    private static BalanceReconciliationResponseEB feedback(BankBundleManager bundle, String statement) {
        BalanceReconciliationRequestEB request = new BalanceReconciliationRequestEB();
        request.setAccNo(BocNetTestSupport.ACC);
        request.setReconciliationNo(statement);
        request.setBalanceStatus("Y");
        return bundle.getImpl(BocNetTestSupport.VERSION, IBankBalanceReconciliation.class, request).doBiz(request);
    }
}
