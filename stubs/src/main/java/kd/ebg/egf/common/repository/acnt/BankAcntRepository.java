package kd.ebg.egf.common.repository.acnt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.repository.BaseDataSupport;

/**
 * Stand-in for the gateway framework's bank account repository: reads accounts (entity
 * aqap_bd_bankacnt) from the stand-in store. Disabled accounts
 * (enable "0") are left out of lists.
 */
public class BankAcntRepository {

    private static final BankAcntRepository INSTANCE = new BankAcntRepository();

    public BankAcntRepository() {
    }

    public static BankAcntRepository getInstance() {
        return INSTANCE;
    }

    /** The tenant's enabled accounts of a bank version whose receipt flag equals hasReceipt. */
    public List<BankAcnt> findByCustomIDAndBankVersionIdAndHasReceipt(String customID, String bankVersionId,
                                                                       boolean hasReceipt) {
        List<BankAcnt> out = new ArrayList<>();
        for (DynamicObject row : BaseDataSupport.loadForTenant(BaseDataSupport.BANK_ACNT_ENTITY, customID,
                new QFilter("bank_version_id", "=", bankVersionId))) {
            BankAcnt acnt = toBankAcnt(row, customID);
            if (BaseDataSupport.enabled(row) && Boolean.valueOf(hasReceipt).equals(acnt.getHasReceipt())) {
                out.add(acnt);
            }
        }
        return out;
    }

    /** The tenant's account record with this number (as stored, for references), or null. */
    public DynamicObject findDataByAccNoAndCustomId(String accNo, String customId) {
        if (BaseDataSupport.isEmpty(accNo)) {
            return null;
        }
        List<DynamicObject> rows = BaseDataSupport.loadForTenant(BaseDataSupport.BANK_ACNT_ENTITY, customId,
                new QFilter("number", "=", accNo));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Accounts matching the filters, for the tenant (null tenant: every tenant). */
    public List<BankAcnt> find(String customId, QFilter... filters) {
        List<BankAcnt> out = new ArrayList<>();
        for (DynamicObject row : BaseDataSupport.loadForTenant(BaseDataSupport.BANK_ACNT_ENTITY, customId, filters)) {
            if (BaseDataSupport.enabled(row)) {
                out.add(toBankAcnt(row, customId));
            }
        }
        return out;
    }

    public static BankAcnt toBankAcnt(DynamicObject row, String customId) {
        BankAcnt acnt = new BankAcnt();
        acnt.setAccNo(BaseDataSupport.str(row, "number"));
        acnt.setAccName(BaseDataSupport.str(row, "name"));
        acnt.setBankName(BaseDataSupport.str(row, "bank_name"));
        acnt.setBankShortName(BaseDataSupport.str(row, "bank_short_name"));
        acnt.setBankAddress(BaseDataSupport.str(row, "bank_address"));
        acnt.setAreaCode(BaseDataSupport.str(row, "area_code"));
        acnt.setAccDept(BaseDataSupport.str(row, "acc_dept"));
        acnt.setCountry(BaseDataSupport.str(row, "country"));
        acnt.setProvince(BaseDataSupport.str(row, "province"));
        acnt.setCity(BaseDataSupport.str(row, "city"));
        acnt.setSwiftCode(BaseDataSupport.str(row, "swift_code"));
        acnt.setCurrency(BaseDataSupport.str(row, "currency"));
        acnt.setBankVersionId(BaseDataSupport.str(row, "bank_version_id"));
        acnt.setBankLoginId(BaseDataSupport.str(row, "bank_login_id"));
        String tenant = BaseDataSupport.str(row, "custom_id");
        acnt.setCustomID(BaseDataSupport.isEmpty(tenant) ? customId : tenant);
        Boolean receipt = BaseDataSupport.bool(row, "has_receipt");
        acnt.setHasReceipt(receipt == null ? Boolean.FALSE : receipt);
        Boolean reconciliation = BaseDataSupport.bool(row, "has_reconciliation");
        acnt.setHasReconciliation(reconciliation == null ? Boolean.FALSE : reconciliation);
        return acnt;
    }
}
