package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.Values;

/**
 * Stand-in for the hosting platform's DataSet implementation: a DataSet over query rows of the
 * stand-in store.
 */
public final class RowsDataSet implements DataSet {

    private final List<DynamicObject> rows;

    public RowsDataSet(List<DynamicObject> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public int count(String field, boolean distinct) {
        Set<String> seen = new HashSet<>();
        int n = 0;
        for (DynamicObject row : rows) {
            Object v = row.get(field);
            if (v != null && (!distinct || seen.add(Values.toStr(v)))) {
                n++;
            }
        }
        return n;
    }

    /** Nothing to release: the rows are a copy held in memory. */
    @Override
    public void close() {
    }
}
