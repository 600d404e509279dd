package kd.ebg.receipt.common.framework.services.reconciliation;

import java.time.LocalDate;
import java.util.List;

import kd.ebg.egf.common.annotation.Service;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationInfo;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadTaskRepository;

/**
 * Statement download tasks.
 */
@Service
public class ReconciliationDownloadTaskService {

    private final ReconciliationDownloadTaskRepository repository;

    public ReconciliationDownloadTaskService(ReconciliationDownloadTaskRepository repository) {
        this.repository = repository;
    }

    public ReconciliationInfo save(ReconciliationInfo info) {
        return repository.save(info);
    }

    public void update(ReconciliationInfo info) {
        repository.update(info);
    }

    /**
     * Null when no task has this id.
     */
    public ReconciliationInfo findById(long id) {
        return repository.findById(id);
    }

    public List<ReconciliationInfo> findByStatus(Integer status) {
        return repository.findByStatus(status);
    }

    /**
     * Tasks of the version and login between the dates (inclusive); an empty account number means
     * tasks of any account (banks whose statements are not per account).
     */
    public List<ReconciliationInfo> findByAccNoAndBankVersionIDAndTransDateBetween(String accNo, String bankVersionID, String bankLoginID,
                                                                                   LocalDate startDate, LocalDate endDate) {
        return repository.findByAccNoAndBankVersionIDAndBankLoginIdAndTransDateBetween(accNo, bankVersionID, bankLoginID, startDate, endDate);
    }

    public List<ReconciliationInfo> findByCoustomIdAndStatusListAndBankVersion(String customId, List<Integer> statusList, String bankVersionID) {
        return repository.findByCustomIdAndStatusListAndBankVersion(customId, statusList, bankVersionID);
    }

    /**
     * Finished tasks still to be uploaded, from startDate on (and up to endDate when given).
     */
    public List<ReconciliationInfo> findUnUploadCompleteTaskByBankVersionAndCustomId(String customId, String bankVersionID,
                                                                                      LocalDate startDate, LocalDate endDate) {
        return repository.findUnUploadCompleteTaskByBankVersionAndCustomId(customId, bankVersionID, startDate, endDate);
    }
}
