package kd.ebg.egf.common.framework.service.currency;

import java.util.Currency;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.repository.BaseDataSupport;

/**
 * Stand-in for the gateway framework's ISO currency service. A code is valid when it is an enabled
 * record of aqap_bd_isocurrency, or, without such a record, an ISO 4217 code known to the JDK.
 */
public class IsoCurrencyService {

    private static final IsoCurrencyService INSTANCE = new IsoCurrencyService();

    public IsoCurrencyService() {
    }

    public static IsoCurrencyService getInstance() {
        return INSTANCE;
    }

    /** Throws a pre-check exception for an empty, unknown or disabled currency code. */
    public void checkIsoCurrency(String isoCode) {
        if (BaseDataSupport.isEmpty(isoCode)) {
            throw EBExceiptionUtil.preCheckException("币种不能为空。");
        }
        String code = isoCode.trim();
        DynamicObject[] rows = BaseDataSupport.load(BaseDataSupport.ISO_CURRENCY_ENTITY, new QFilter("number", "=", code));
        if (rows.length > 0) {
            for (DynamicObject row : rows) {
                if (BaseDataSupport.enabled(row)) {
                    return;
                }
            }
            throw EBExceiptionUtil.preCheckException(String.format("币种%s未启用。", code));
        }
        try {
            Currency.getInstance(code);
        } catch (IllegalArgumentException e) {
            throw EBExceiptionUtil.preCheckException(String.format("币种%s不是有效的ISO币种代码。", code));
        }
    }
}
