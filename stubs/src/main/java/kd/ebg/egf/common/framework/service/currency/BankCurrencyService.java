package kd.ebg.egf.common.framework.service.currency;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.repository.BaseDataSupport;

/**
 * Stand-in for the gateway framework's bank currency service: a bank version's own code for an ISO
 * currency (entity aqap_bd_bankcurrency); without a mapping the ISO code itself.
 */
public class BankCurrencyService {

    private static final BankCurrencyService INSTANCE = new BankCurrencyService();

    public BankCurrencyService() {
    }

    public static BankCurrencyService getInstance() {
        return INSTANCE;
    }

    public String getBankCurrency(String bankVersionID, String isoCode, String customID) {
        if (BaseDataSupport.isEmpty(isoCode)) {
            return isoCode;
        }
        List<DynamicObject> rows = BaseDataSupport.loadForTenant(BaseDataSupport.BANK_CURRENCY_ENTITY, customID,
                new QFilter("bank_version_id", "=", bankVersionID), new QFilter("iso_code", "=", isoCode.trim()));
        for (DynamicObject row : rows) {
            String bankCurrency = BaseDataSupport.str(row, "bank_currency");
            if (!BaseDataSupport.isEmpty(bankCurrency)) {
                return bankCurrency;
            }
        }
        return isoCode.trim();
    }
}
