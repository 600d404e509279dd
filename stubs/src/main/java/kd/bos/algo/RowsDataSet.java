package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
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
    private int pos;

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

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new DynRow(rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return RowsDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return RowsDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    private static final class DynRow implements Row {
        private final DynamicObject o;

        DynRow(DynamicObject o) {
            this.o = o;
        }
    }
}
