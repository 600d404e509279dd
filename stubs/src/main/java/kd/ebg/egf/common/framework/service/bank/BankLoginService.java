package kd.ebg.egf.common.framework.service.bank;

import java.util.List;

import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.egf.common.repository.bank.login.BankLoginRepository;

/**
 * Stand-in for the gateway framework's bank login service: the tenant's bank logins (front
 * machines) from the stand-in store (entity aqap_bd_banklogin).
 */
public class BankLoginService {

    private static final BankLoginService INSTANCE = new BankLoginService();

    public BankLoginService() {
    }

    public static BankLoginService getInstance() {
        return INSTANCE;
    }

    /** The tenant's logins that are not deleted. */
    public List<BankLogin> getNotDeleteByCustomId(String customId) {
        return BankLoginRepository.getInstance().findNotDeleteByCustomId(customId);
    }
}
