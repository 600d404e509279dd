package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.store.DataStore;

/**
 * Stand-in for the hosting platform's save service: writes objects into the stand-in store
 * (insert or update; new objects get an id from ID.genLongId, set on the object).
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves and returns the same objects, now carrying their ids. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        DataStore.get().save(dataEntities);
        return dataEntities;
    }

    public static DynamicObject[] save(IDataEntityType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        DataStore.get().save(dataEntities);
    }

    /** Runs the entity's "save" operation: saves. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        DataStore.get().save(dataEntities);
        return new OperationResult();
    }
}
