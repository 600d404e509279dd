/*
 * Wraps the receipt JSON repository with save and delete helpers keyed either by record id or by
 * receipt detail id. Saving replaces rather than adds: save first removes any stored record with
 * the same id and any with the same detail id, then inserts the new one. The repository holds
 * detail ids as strings, so the long and list-of-long variants convert them before delegating.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.egf.common.annotation.Service;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.model.receipt.ReceiptJson;
import kd.ebg.receipt.common.model.repository.receipt.EBCReceiptInfoJsonRepository;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
@Service
public class EBCReceiptInfoJsonService {

    private final EBCReceiptInfoJsonRepository ebcReceiptInfoJsonRepository;

    public EBCReceiptInfoJsonService(EBCReceiptInfoJsonRepository ebcReceiptInfoJsonRepository) {
        this.ebcReceiptInfoJsonRepository = ebcReceiptInfoJsonRepository;
    }

    /**
     * A null id or an empty detail id skips that delete step. Both lookups and deletes run before
     * the insert, so the new row is not stored next to an older row that shares its id or its
     * detail id.
     */
    public ReceiptJson save(ReceiptJson info) {
        //先按id删除
        if (info.getId() != null) {
            ReceiptJson receiptJson = ebcReceiptInfoJsonRepository.findById(info.getId());
            if (receiptJson != null) {
                this.deleteById(receiptJson.getId());
            }
        }

        //再按照detailId删除
        if (EBGStringUtils.isNotEmpty(info.getReceiptDetailId())) {
            ReceiptJson receiptJson = ebcReceiptInfoJsonRepository.findByReceiptDetailId(info.getReceiptDetailId());
            if (receiptJson != null) {
                this.deleteById(receiptJson.getId());
            }
        }
        return ebcReceiptInfoJsonRepository.save(info);
    }

    public void saveAll(List<ReceiptJson> infos) {
        // A null or empty list is ignored and never reaches the repository.
        if (infos != null && infos.size() > 0) {
            ebcReceiptInfoJsonRepository.saveAll(infos);
        }
    }

    public void deleteByDetailId(long detailId) {
        ReceiptJson receiptJson = findByDetailId(detailId);
        if (receiptJson != null) {
            ebcReceiptInfoJsonRepository.delete(receiptJson);
        }
    }

    public void deleteBatchByDetailId(List<String> detailIds) {
        // Only null is filtered here; an empty list is still passed on to the batch delete.
        if (detailIds != null) {
            ebcReceiptInfoJsonRepository.batchDeleteByDetailIds(detailIds);
        }
    }

    public void deleteByDetailIdList(List<Long> detailIds) {
        List<String> deleteDetailIds = new ArrayList<>(1);
        // Each id is converted with toString, so a null element or a null list throws
        // NullPointerException before any delete runs.
        for (Long detailId : detailIds) {
            deleteDetailIds.add(detailId.toString());
        }
        deleteBatchByDetailId(deleteDetailIds);
    }


    public void update(ReceiptJson info) {
        ebcReceiptInfoJsonRepository.update(info);
    }

    public void deleteById(long id) {
        ebcReceiptInfoJsonRepository.deleteById(id);
    }

    public ReceiptJson findByDetailId(long id) {
        // The long is concatenated into its decimal string, so 42 becomes "42", which is the form
        // the repository's detail id lookup takes.
        return ebcReceiptInfoJsonRepository.findByReceiptDetailId(id+"");
    }


}
