package kd.ebg.receipt.common.framework.services.receipt;

import java.time.LocalDate;

import kd.ebg.egf.common.annotation.Service;
import kd.ebg.receipt.common.model.receipt.EBCReceiptInfo;
import kd.ebg.receipt.common.model.repository.receipt.EBCReceiptInfoRepository;

/**
 * Day summaries of the receipt download (batch number and counts per tenant, bank version and
 * date).
 */
@Service
public class EBCReceiptInfoService {

    private final EBCReceiptInfoRepository repository;

    public EBCReceiptInfoService(EBCReceiptInfoRepository repository) {
        this.repository = repository;
    }

    /**
     * Null when the day has no summary yet.
     */
    public EBCReceiptInfo findByCustomIdAndTransDateAndBankVersionId(String customId, LocalDate transDate, String bankVersionId) {
        return repository.findByCustomIdAndTransDateAndBankVersionId(customId, transDate, bankVersionId);
    }

    public EBCReceiptInfo save(EBCReceiptInfo info) {
        return repository.save(info);
    }

    public void update(EBCReceiptInfo info) {
        repository.update(info);
    }
}
