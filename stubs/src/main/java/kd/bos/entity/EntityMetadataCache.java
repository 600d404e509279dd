package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the hosting platform's metadata cache: the type of an entity of the stand-in store.
 */
public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entityName) {
        return new DynamicObjectType(entityName);
    }
}
