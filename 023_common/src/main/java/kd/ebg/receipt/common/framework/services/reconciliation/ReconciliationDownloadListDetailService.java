/*
 * Each method hands its input straight to one repository call. Only updateAll screens out null or
 * empty lists, so for every other method, null handling is left to the repository.
 */
package kd.ebg.receipt.common.framework.services.reconciliation;

import java.util.List;

import kd.ebg.egf.common.annotation.Autowired;
import kd.ebg.egf.common.annotation.Service;
import kd.ebg.receipt.common.model.reconciliation.ReconciliationDetail;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;

/**
 * Downloaded statement files (reconciliation_detail).
 */
@Service
public class ReconciliationDownloadListDetailService {

    /**
     * Field injection: the container must set this before any call, and an instance made with new
     * has a null repository.
     */
    @Autowired
    private ReconciliationDownloadListDetailRepository repository;

    public ReconciliationDetail save(ReconciliationDetail detail) {
        return repository.save(detail);
    }

    public List<ReconciliationDetail> saveAll(List<ReconciliationDetail> details) {
        // Returns the caller's own list rather than a repository result, so callers see whatever
        // state saveAll left on those objects.
        repository.saveAll(details);
        return details;
    }

    public void update(ReconciliationDetail detail) {
        repository.update(detail);
    }

    /**
     * Null or empty input does nothing.
     */
    public void updateAll(List<ReconciliationDetail> details) {
        if (details == null || details.isEmpty()) {
            return;
        }
        repository.updateAll(details);
    }

    public void deleteAll(List<Long> ids) {
        repository.deleteAllByIds(ids);
    }

    public List<ReconciliationDetail> selectByRefId(Long refId) {
        return repository.findByRefid(refId);
    }

    public List<ReconciliationDetail> selectByUploadFlag(List<Integer> uploadFlags) {
        return repository.selectByUploadFlag(uploadFlags);
    }

    /**
     * Unlike selectByRefId, this method takes the reference id as text, not as a Long.
     */
    public List<ReconciliationDetail> selectByRefidAndUploadFlag(String refid, List<Integer> uploadFlags) {
        return repository.selectByRefidAndUploadFlag(refid, uploadFlags);
    }
}
