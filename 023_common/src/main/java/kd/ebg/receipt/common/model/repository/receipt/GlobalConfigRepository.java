/*
 * Reads object property rows into GlobalObjectParamConfig models and never writes any. Each finder
 * picks the object id, object name or key filters for one kind of parameter. It passes them with a
 * tenant id to query, which runs them and drops rows of other tenants in memory.
 * findByObjectIdAndObjectNameAndAttrKey instead queries across all tenants and chooses between the
 * current tenant's row and a shared row itself, taking the tenant id from the request context.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.annotation.Component;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.model.receipt.GlobalObjectParamConfig;

/**
 * 对象属性配置 (aqap_object_properties: object_id, object_name, attr_key, attr_value, optional
 * custom_id). Tenant-wide receipt parameters are object_name "receipt" / object_id
 * "common_business", tenant-wide gateway parameters object_name "ebg" / object_id
 * "common_business", business parameters of one bank version object_name "receipt" / object_id =
 * the version id. A row without custom_id counts for every tenant.
 */
@Component
public class GlobalConfigRepository {

    private static final String ENTITY_NAME = "aqap_object_properties";

    private static final String SELECT_ALL_PROPERTIES = "id,object_id,object_name,attr_key,attr_value,custom_id";

    public static final String COMMON_OBJECT_ID = "common_business";

    public static final String RECEIPT_OBJECT_NAME = "receipt";

    public static final String EBG_OBJECT_NAME = "ebg";

    public List<GlobalObjectParamConfig> findGlobalReceiptConfigByCustomID(String customID) {
        return query(new QFilter[]{new QFilter("object_id", "=", COMMON_OBJECT_ID),
                new QFilter("object_name", "=", RECEIPT_OBJECT_NAME)}, customID);
    }

    public List<GlobalObjectParamConfig> findGlobalEBGConfigByCustomID(String customID) {
        return query(new QFilter[]{new QFilter("object_id", "=", COMMON_OBJECT_ID),
                new QFilter("object_name", "=", EBG_OBJECT_NAME)}, customID);
    }

    /**
     * Receipt business parameters of one bank version.
     */
    public List<GlobalObjectParamConfig> findBusinessConfigByCustomIDAndFromId(String customID, String fromId) {
        return query(new QFilter[]{new QFilter("object_id", "=", fromId),
                new QFilter("object_name", "=", RECEIPT_OBJECT_NAME)}, customID);
    }

    /**
     * Every row with this key, whatever object it belongs to.
     */
    public List<GlobalObjectParamConfig> findBusinessConfigByCustomIDAndId(String customID, String attrKey) {
        // Only the key is filtered, so rows of every object id and object name carrying that key
        // are returned, subject to the tenant rule in query.
        return query(new QFilter[]{new QFilter("attr_key", "=", attrKey)}, customID);
    }

    /**
     * The row of one object and key, or null. Rows of the current tenant win over rows for every
     * tenant.
     */
    public GlobalObjectParamConfig findByObjectIdAndObjectNameAndAttrKey(String objectId, String objectName, String attrKey) {
        // A null tenant makes query keep rows of every tenant; the choice between them is made
        // below against the current tenant.
        List<GlobalObjectParamConfig> configs = query(new QFilter[]{new QFilter("object_id", "=", objectId),
                new QFilter("object_name", "=", objectName), new QFilter("attr_key", "=", attrKey)}, null);
        GlobalObjectParamConfig common = null;
        String customID = currentCustomID();
        // Example with current tenant T1 and rows [shared A, T2 B, T1 C]: A is remembered as the
        // first shared row, B is passed over and C is returned. With current tenant T3 the result
        // is A. A row of another tenant is never returned.
        for (GlobalObjectParamConfig config : configs) {
            if (EBGStringUtils.isEmpty(config.getCustomID())) {
                if (common == null) {
                    common = config;
                }
            } else if (config.getCustomID().equals(customID)) {
                return config;
            }
        }
        return common;
    }

    private List<GlobalObjectParamConfig> query(QFilter[] filters, String customID) {
        List<GlobalObjectParamConfig> configs = new ArrayList<>(16);
        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_NAME, SELECT_ALL_PROPERTIES, filters);
        if (collection == null || collection.isEmpty()) {
            return configs;
        }
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            String rowCustomID = dynamicObject.getString("custom_id");
            // With customID given, rows of other tenants are dropped while rows without custom_id
            // stay; with no customID every row stays.
            if (EBGStringUtils.isNotEmpty(customID) && EBGStringUtils.isNotEmpty(rowCustomID) && !customID.equals(rowCustomID)) {
                continue;
            }
            GlobalObjectParamConfig config = new GlobalObjectParamConfig();
            config.setId(dynamicObject.getLong("id"));
            config.setObjectId(dynamicObject.getString("object_id"));
            config.setObjectName(dynamicObject.getString("object_name"));
            config.setAttrKey(dynamicObject.getString("attr_key"));
            config.setAttrValue(dynamicObject.getString("attr_value"));
            // The row's tenant is kept as read, possibly empty, which is how
            // findByObjectIdAndObjectNameAndAttrKey tells shared rows apart.
            config.setCustomID(rowCustomID);
            configs.add(config);
        }
        return configs;
    }

    private static String currentCustomID() {
        // Any failure while reading the request context, including the case of no context at all,
        // yields null instead of an exception.
        try {
            return RequestContext.get().getTenantId();
        } catch (Throwable e) {
            return null;
        }
    }
}
