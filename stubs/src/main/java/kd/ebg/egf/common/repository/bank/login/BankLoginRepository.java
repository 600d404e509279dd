package kd.ebg.egf.common.repository.bank.login;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.model.bank.login.BankLogin;
import kd.ebg.egf.common.model.bank.login.BankLoginKey;
import kd.ebg.egf.common.repository.BaseDataSupport;

/**
 * Stand-in for the gateway framework's bank login repository: reads bank logins (entity
 * aqap_bd_banklogin) from the stand-in store.
 */
public class BankLoginRepository {

    private static final BankLoginRepository INSTANCE = new BankLoginRepository();

    public BankLoginRepository() {
    }

    public static BankLoginRepository getInstance() {
        return INSTANCE;
    }

    /** The login record (as stored, for references) with the key's login id and tenant, or null. */
    public DynamicObject findDynamicByIdAndCustomId(BankLoginKey key) {
        if (key == null || BaseDataSupport.isEmpty(key.getBankLoginId())) {
            return null;
        }
        List<DynamicObject> rows = BaseDataSupport.loadForTenant(BaseDataSupport.BANK_LOGIN_ENTITY, key.getCustomId(),
                new QFilter("number", "=", key.getBankLoginId()));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The tenant's logins that are not deleted (is_deleted not set). */
    public List<BankLogin> findNotDeleteByCustomId(String customId) {
        List<BankLogin> out = new ArrayList<>();
        for (DynamicObject row : BaseDataSupport.loadForTenant(BaseDataSupport.BANK_LOGIN_ENTITY, customId)) {
            Boolean deleted = BaseDataSupport.bool(row, "is_deleted");
            if (deleted != null && deleted) {
                continue;
            }
            String number = BaseDataSupport.str(row, "number");
            if (BaseDataSupport.isEmpty(number)) {
                continue;
            }
            String tenant = BaseDataSupport.str(row, "custom_id");
            BankLogin login = new BankLogin();
            login.setKey(new BankLoginKey(number, BaseDataSupport.isEmpty(tenant) ? customId : tenant));
            login.setBankVersionId(BaseDataSupport.str(row, "bank_version_id"));
            out.add(login);
        }
        return out;
    }
}
