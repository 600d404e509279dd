package kd.ebg.egf.common.framework.service.acnt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;

/**
 * Stand-in for the gateway framework's bank account service: enabled accounts from the stand-in
 * store (entity aqap_bd_bankacnt).
 */
public class BankAcntService {

    private static final BankAcntService INSTANCE = new BankAcntService();

    public BankAcntService() {
    }

    public static BankAcntService getInstance() {
        return INSTANCE;
    }

    /** The tenant's account with this number, or null. */
    public BankAcnt selectByCustomIDAndAccNo(String accNo, String customID) {
        List<BankAcnt> list = BankAcntRepository.getInstance().find(customID, new QFilter("number", "=", accNo));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The tenant's accounts of a bank version that take part in receipt download (has_receipt). */
    public List<BankAcnt> selectReconciliationByCustomIdAndBankVersion(String customId, String bankVersionId) {
        return BankAcntRepository.getInstance().findByCustomIDAndBankVersionIdAndHasReceipt(customId, bankVersionId, true);
    }

    /**
     * The accounts (of every tenant) of a bank version and login whose reconciliation flag equals
     * the given one; callers filter by tenant themselves.
     */
    public List<BankAcnt> findByBankVersionIdAndBankLoginIdAndHasReconciliation(String bankVersionId, String bankLoginId,
                                                                               Boolean hasReconciliation) {
        List<BankAcnt> out = new ArrayList<>();
        boolean wanted = hasReconciliation != null && hasReconciliation;
        for (BankAcnt acnt : BankAcntRepository.getInstance().find(null,
                new QFilter("bank_version_id", "=", bankVersionId), new QFilter("bank_login_id", "=", bankLoginId))) {
            if (wanted == Boolean.TRUE.equals(acnt.getHasReconciliation())) {
                out.add(acnt);
            }
        }
        return out;
    }
}
