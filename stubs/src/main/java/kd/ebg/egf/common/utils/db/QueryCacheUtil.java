package kd.ebg.egf.common.utils.db;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the gateway framework's single-row query helper. The platform stand-in answers from
 * memory, so every call reads the current data (no separate cache that could go stale).
 */
public final class QueryCacheUtil {

    private QueryCacheUtil() {
    }

    /** The first row of the entity that passes the filters (with the selected fields), or null. */
    public static DynamicObject getSingleDynamicObject(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }
}
