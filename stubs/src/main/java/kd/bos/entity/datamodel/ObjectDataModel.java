package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the hosting platform's data model implementation: a model over one DynamicObject.
 */
public class ObjectDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public ObjectDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
