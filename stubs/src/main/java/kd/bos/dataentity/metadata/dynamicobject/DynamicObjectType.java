package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Objects;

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

    @Override
    public boolean equals(Object o) {
        return o instanceof DynamicObjectType && Objects.equals(name, ((DynamicObjectType) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
