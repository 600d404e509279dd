/*
 * Service over DownloadListDetailRepository for download list detail records, which are grouped
 * under a reference id (refid). Most methods pass their arguments straight through to the
 * repository. save and update retry once on any exception. findBatchByRefIds reduces the
 * repository's raw records to a list of ids. The reference id is taken as Long, long or String,
 * depending on what each repository method expects.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ebg.egf.common.annotation.Autowired;
import kd.ebg.egf.common.annotation.Service;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.sdk.annotation.SdkDeprecated;

@Service
public class DownloadListDetailService {

    @Autowired
    private DownloadListDetailRepository repository;

    public List<DownloadListDetail> saveAll(List<DownloadListDetail> details) {
        repository.saveAll(details);
        // Returns the same list that was passed in, so any changes the repository makes to its
        // entries are visible through it.
        return details;
    }

    public void deleteById(long id) {
        repository.deleteById(id);
    }

    /**
     * Behaves the same as deleteAll; both call deleteAllByIds.
     */
    public void deleteById(List<Long> ids) {
        repository.deleteAllByIds(ids);
    }

    public List<DownloadListDetail> selectByRefIdAndFailStatus(Long refId) {
        // The reference id is converted to a string and matched with the fixed status code 4, so a
        // null refId fails here.
        return repository.findByRefidAndStatus(refId.toString(), 4);
    }

    public void deleteAll(List<Long> ids) {
        repository.deleteAllByIds(ids);
    }

    public DownloadListDetail selectByfileNameAndRefId(String filaName, long refId) {
        // The arguments are passed in swapped order, because the repository takes refId first.
        return repository.findByRefidAndFileName(refId, filaName);
    }

    @SdkDeprecated
    public List<DownloadListDetail> selectByRefId(Long refId) {
        return repository.findByRefid(refId);
    }

    public List<DownloadListDetail> selectByUploadFlag(List<Integer> uploadFlags) {
        return repository.selectByUploadFlag(uploadFlags);
    }

    public List<DownloadListDetail> selectByRefidAndUploadFlag(String refid, List<Integer> uploadFlags) {
        return repository.selectByRefidAndUploadFlag(refid, uploadFlags);
    }

    public List<DownloadListDetail> findByRefids(List<Long> refid) {
        return repository.findByRefids(refid);
    }

    public DownloadListDetail save(DownloadListDetail detail) {
        // If the first save fails, one identical attempt follows; an exception from the second
        // attempt reaches the caller.
        try {
            return repository.save(detail);
        } catch (Exception e) {
            return repository.save(detail);
        }
    }

    public DownloadListDetail update(DownloadListDetail detail) {
        // Same single retry as save. The argument object itself is returned, not a value from the
        // repository.
        try {
            repository.update(detail);
        } catch (Exception e) {
            repository.update(detail);
        }
        return detail;
    }

    public void updateAll(List<DownloadListDetail> details) {
        repository.updateAll(details);
    }

    public List<DownloadListDetail> findByCustomIdAndBankVersionAndTransDate(String customId, String bankVersion,
                                                                            LocalDate transDate) {
        return repository.findByCustomIdAndBankVersionAndTransDate(customId, bankVersion, transDate);
    }

    public List<DownloadListDetail> findByCustomIdAndBankVersionAndBetweenTransDate(String customId, String bankVersion,
                                                                                    LocalDate startTransDate, LocalDate endTransDate) {
        return repository.findByCustomIdAndBankVersionAndBetweenTransDate(customId, bankVersion, startTransDate, endTransDate);
    }

    public int countDetailByCustomerBankAndTransDate(String customId, String bankVersionId, LocalDate transDate) {
        return repository.countDetailByCustomerBankAndTransDate(customId, bankVersionId, transDate);
    }

    public void deleteBatchByRefIds(List<Long> refIds) {
        repository.deleteBatchByRefIds(refIds);
    }

    /*
        通过下载id批量查询明细id
     */
    public List<Long> findBatchByRefIds(List<Long> refIds) {
        // An empty list is returned when the repository gives null or no records. Otherwise each
        // record's "id" field is added in the repository's order.
        List<Long> detailIds = new ArrayList<>(1);
        DynamicObject[] dynamicObjects = repository.findBatchByRefIds(refIds);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long id = dynamicObject.getLong("id");
                detailIds.add(id);
            }
        }
       return detailIds;
    }
}
