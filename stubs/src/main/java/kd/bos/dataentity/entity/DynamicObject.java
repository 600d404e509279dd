package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.DataStore;
import kd.bos.orm.store.Ref;
import kd.bos.orm.store.Values;

/**
 * Stand-in for the hosting platform's DynamicObject: a map of property to value. A property that
 * references another entity holds that entity's DynamicObject (loaded lazily from the stand-in
 * store), so dotted paths such as {@code group.number} resolve through it. Query rows keep their
 * selected (possibly dotted) names as keys.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The primary key ("id"). */
    public Object getPkValue() {
        return values.get("id");
    }

    /** A copy of the property map (used by the stand-in store). */
    public Map<String, Object> getDataMap() {
        synchronized (values) {
            return new LinkedHashMap<>(values);
        }
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** Value of a property or a dotted path through referenced objects; null when absent. */
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (values.containsKey(name)) {
            return resolve(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object first = get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (first instanceof DynamicObject) {
            return ((DynamicObject) first).get(rest);
        }
        if (first instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) first;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        return null;
    }

    private Object resolve(String name) {
        Object v = values.get(name);
        if (v instanceof Ref) {
            DynamicObject target = DataStore.get().loadRef((Ref) v);
            synchronized (values) {
                Object now = values.get(name);
                if (now == v) {
                    values.put(name, target);
                    return target;
                }
                return now instanceof Ref ? target : now;
            }
        }
        return v;
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? 0 : d.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + values;
    }
}
