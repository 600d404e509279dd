package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the hosting platform's collection of DynamicObjects (query results and entry
 * rows): a plain list.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection(Collection<DynamicObject> rows) {
        super(rows);
    }
}
