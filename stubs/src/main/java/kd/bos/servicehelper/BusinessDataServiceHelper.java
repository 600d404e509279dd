package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

/**
 * Stand-in for the hosting platform's business-data service: loads full objects (with their
 * references) from the stand-in store. A select string names the properties to load ("id" is
 * always loaded; "a.b" loads reference a); empty or "*" loads all.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.get().load(entityName, selectProperties, filters, null, 0, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.get().load(entityName, selectProperties, filters, orderBy, 0, -1);
    }

    /** One page; pageIndex counts from 0. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return DataStore.get().load(entityName, selectProperties, filters, orderBy,
                Math.max(pageIndex, 0) * pageSize, pageSize);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return DataStore.get().loadByPks(type.getName(), pks);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = DataStore.get().load(entityName, selectProperties, filters, null, 0, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objs = DataStore.get().loadByPks(entityName, new Object[]{pk});
        return objs.length == 0 ? null : objs[0];
    }
}
