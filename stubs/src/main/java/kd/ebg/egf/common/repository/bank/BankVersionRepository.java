package kd.ebg.egf.common.repository.bank;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.repository.BaseDataSupport;

/**
 * Stand-in for the gateway framework's bank version repository: reads bank versions (entity
 * aqap_bd_bankversion) from the stand-in store.
 */
public class BankVersionRepository {

    private static final BankVersionRepository INSTANCE = new BankVersionRepository();

    public BankVersionRepository() {
    }

    public static BankVersionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The bank version record with this number (as stored, for references), preferring the current
     * tenant's; null when there is none.
     */
    public DynamicObject loadDynamicObjectByBankVersionID(String bankVersionID) {
        if (BaseDataSupport.isEmpty(bankVersionID)) {
            return null;
        }
        List<DynamicObject> rows = BaseDataSupport.loadForTenant(BaseDataSupport.BANK_VERSION_ENTITY,
                BaseDataSupport.currentTenant(), new QFilter("number", "=", bankVersionID));
        if (rows.isEmpty()) {
            DynamicObject[] any = BaseDataSupport.load(BaseDataSupport.BANK_VERSION_ENTITY,
                    new QFilter("number", "=", bankVersionID));
            return any.length == 0 ? null : any[0];
        }
        return rows.get(0);
    }

    /** The tenant's bank versions (enabled or not), one entry per number. */
    public List<BankListEntity> findByCustomId(String customId) {
        List<BankListEntity> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (DynamicObject row : BaseDataSupport.loadForTenant(BaseDataSupport.BANK_VERSION_ENTITY, customId)) {
            String number = BaseDataSupport.str(row, "number");
            if (BaseDataSupport.isEmpty(number) || seen.contains(number)) {
                continue;
            }
            seen.add(number);
            BankListEntity e = new BankListEntity();
            e.setNumber(number);
            e.setEnable(BaseDataSupport.enabled(row) ? "1" : "0");
            out.add(e);
        }
        return out;
    }
}
