package kd.ebg.egf.common.framework.conf;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.ebg.egf.common.constant.ConfigInputType;
import kd.ebg.egf.common.repository.BaseDataSupport;
import kd.ebg.egf.common.utils.AESUtil;

/**
 * Part of the stand-in for the gateway framework's parameter layer: reads the parameter values of
 * one bank login (entity aqap_bank_login_config) into a
 * {@link ParameterImpl}. Rows of the tenant win over shared rows (empty custom_id); "password"
 * rows are stored AES-encrypted with their own id as key and are decrypted here.
 */
public final class BankLoginParameterLoader {

    private BankLoginParameterLoader() {
    }

    public static ParameterImpl load(String bankLoginId, String customId) {
        ParameterImpl parameter = new ParameterImpl();
        if (BaseDataSupport.isEmpty(bankLoginId)) {
            return parameter;
        }
        List<DynamicObject> rows = BaseDataSupport.loadForTenant(BaseDataSupport.BANK_LOGIN_CONFIG_ENTITY, customId,
                new QFilter("number", "=", bankLoginId));
        for (DynamicObject row : rows) {
            String key = BaseDataSupport.str(row, "bank_config_id");
            if (BaseDataSupport.isEmpty(key) || parameter.getBankParameter(key) != null) {
                continue;
            }
            String value = BaseDataSupport.str(row, "bank_config_value");
            String configType = BaseDataSupport.str(row, "config_type");
            if (value != null && !value.isEmpty()
                    && ConfigInputType.PASSWORD.getInputType().equalsIgnoreCase(configType)) {
                value = AESUtil.unencryptedDesEncrypt(value, String.valueOf(row.getPkValue()));
            }
            parameter.setBankParameter(key, value == null ? "" : value);
        }
        return parameter;
    }
}
