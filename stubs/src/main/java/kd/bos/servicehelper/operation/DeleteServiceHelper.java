package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

/**
 * Stand-in for the hosting platform's delete service: removes records from the stand-in store.
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the records matching the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.get().delete(entityName, filters);
    }

    /** Deletes the records with the given primary keys; returns how many. */
    public static int delete(IDataEntityType type, Object[] pks) {
        return DataStore.get().deleteByPks(type.getName(), pks);
    }
}
