/*
 * Passes each query to DataStore.get().query and wraps the rows it returns: in a
 * DynamicObjectCollection, as the first row (or null) for queryOne, or in a RowsDataSet; the
 * overloads without a top pass -1.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowsDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

/**
 * Stand-in for the hosting platform's query service: flat rows from the stand-in store, one key
 * per selected field as written ("bank_version.number" reads through the reference; a bare
 * reference field gives the referenced id).
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        List<DynamicObject> rows = DataStore.get().query(entityName, selectFields, filters, orderBy, top);
        return new DynamicObjectCollection(rows);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.get().query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return DataStore.get().exists(entityName, filters);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return new RowsDataSet(DataStore.get().query(entityName, selectFields, filters, orderBy, -1));
    }
}
