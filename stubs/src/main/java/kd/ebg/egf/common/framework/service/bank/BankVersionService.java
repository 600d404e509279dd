package kd.ebg.egf.common.framework.service.bank;

import java.util.List;

import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.repository.bank.BankVersionRepository;

/**
 * Stand-in for the gateway framework's bank version service: the tenant's bank versions from the
 * stand-in store (entity aqap_bd_bankversion).
 */
public class BankVersionService {

    private static final BankVersionService INSTANCE = new BankVersionService();

    public BankVersionService() {
    }

    public static BankVersionService getInstance() {
        return INSTANCE;
    }

    /** The tenant's bank versions; enable is "1" or "0". */
    public List<BankListEntity> findByCustomId(String customId) {
        return BankVersionRepository.getInstance().findByCustomId(customId);
    }
}
