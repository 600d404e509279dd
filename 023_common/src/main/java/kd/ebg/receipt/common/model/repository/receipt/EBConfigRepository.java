/*
 * Loads bank login configuration rows into EBConfig models and never writes any. Each public
 * finder filters in the database on the login number plus either the source or the config key,
 * then hands the filter to query. query drops rows bound to another tenant or bank version in
 * memory before toConfig maps the rest. Tenant and version are therefore not part of the database
 * filter: matching rows of every tenant are fetched and sorted out here.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.model.receipt.EBConfig;

/**
 * 银行登录配置: the parameter values of a bank login (aqap_bank_login_config, one row per key).
 * Rows of source "ebg" are the gateway's login parameters (ip, exchangePort ...), rows of source
 * "receipt" the receipt-side settings of the login (receipt_achieve_way, download_interval ...).
 */
@Component
public class EBConfigRepository {

    private static final String ENTITY_NAME = "aqap_bank_login_config";

    private static final String SELECT_ALL_PROPERTIES = "id,number,bank_version_id,custom_id,source,config_type,bank_config_id,bank_config_value";

    private static final String SOURCE_EBG = "ebg";

    private static final String SOURCE_RECEIPT = "receipt";

    public List<EBConfig> findEGBConfigByBankVersionIDAndBankLoginIdAndCustomId(String bankVersionID, String bankLoginID, String customID) {
        return findBySource(bankVersionID, bankLoginID, customID, SOURCE_EBG);
    }

    public List<EBConfig> findReceiptConfigByBankVersionIDAndBankLoginIdAndCustomId(String bankVersionID, String bankLoginID, String customID) {
        return findBySource(bankVersionID, bankLoginID, customID, SOURCE_RECEIPT);
    }

    /**
     * The login's row for one key (of either source), or null.
     */
    public EBConfig findOneByBankAndLoginAndCustomAndConfigId(String bankVersionID, String bankLoginID, String customID, String configId) {
        // Source is not filtered, so a key stored under both sources yields both rows, and
        // whichever row the query returns first is taken.
        QFilter filter = QFilter.of("number=? and bank_config_id=?", bankLoginID, configId);
        List<EBConfig> configs = query(filter, bankVersionID, customID);
        return configs.isEmpty() ? null : configs.get(0);
    }

    private List<EBConfig> findBySource(String bankVersionID, String bankLoginID, String customID, String source) {
        QFilter filter = QFilter.of("number=? and source=?", bankLoginID, source);
        return query(filter, bankVersionID, customID);
    }

    /**
     * Rows of other tenants or versions are left out; a row without tenant or version counts for
     * all.
     */
    private List<EBConfig> query(QFilter filter, String bankVersionID, String customID) {
        // The result is never null; no matching rows give an empty list.
        List<EBConfig> configs = new ArrayList<>(16);
        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_NAME, SELECT_ALL_PROPERTIES, new QFilter[]{filter});
        if (collection == null || collection.isEmpty()) {
            return configs;
        }
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            String rowCustomID = dynamicObject.getString("custom_id");
            String rowBankVersionID = dynamicObject.getString("bank_version_id");
            // Tenant rule, e.g. with customID "T1": a row of "T2" is skipped, while a row of "T1"
            // or a row without custom_id is kept; an empty customID keeps every row.
            if (EBGStringUtils.isNotEmpty(customID) && EBGStringUtils.isNotEmpty(rowCustomID) && !customID.equals(rowCustomID)) {
                continue;
            }
            // The same rule applies to the bank version, compared ignoring case, so "x_dc" on the
            // row matches a requested "X_DC".
            if (EBGStringUtils.isNotEmpty(bankVersionID) && EBGStringUtils.isNotEmpty(rowBankVersionID)
                    && !bankVersionID.equalsIgnoreCase(rowBankVersionID)) {
                continue;
            }
            configs.add(toConfig(dynamicObject));
        }
        return configs;
    }

    private EBConfig toConfig(DynamicObject dynamicObject) {
        EBConfig config = new EBConfig();
        config.setId(dynamicObject.getLong("id"));
        config.setBankLoginID(dynamicObject.getString("number"));
        config.setBankVersionID(dynamicObject.getString("bank_version_id"));
        config.setCustomID(dynamicObject.getString("custom_id"));
        // The config key becomes the field name and bank_config_value its value; source is loaded
        // but not copied onto the model.
        config.setFieldName(dynamicObject.getString("bank_config_id"));
        config.setFieldValue(dynamicObject.getString("bank_config_value"));
        config.setConfigType(dynamicObject.getString("config_type"));
        return config;
    }
}
