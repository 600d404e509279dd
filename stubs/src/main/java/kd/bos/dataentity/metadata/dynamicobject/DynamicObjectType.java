package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the hosting platform's dynamic entity type: identifies the entity (its name) a
 * DynamicObject belongs to in the stand-in store.
 */
public class DynamicObjectType implements IDataEntityType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
