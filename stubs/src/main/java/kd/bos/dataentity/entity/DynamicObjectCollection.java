package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the hosting platform's collection of DynamicObjects (query results and entry
 * rows): a plain list.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;

    public DynamicObjectCollection(DynamicObjectType type, Collection<DynamicObject> rows) {
        super(rows);
        this.dynamicObjectType = type;
    }
}
