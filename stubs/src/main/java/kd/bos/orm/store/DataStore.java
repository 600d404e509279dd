/*
 * Keeps all records in memory, as one insertion-ordered map of id to record per entity, instead of
 * a database; load(File) replaces everything and save(File) writes it back as JSON. Stored records
 * hold plain values, nested maps, lists of entry rows and Ref objects for references. Reads turn
 * these into new DynamicObjects or flat query rows, and writes turn DynamicObjects back into
 * records. Dotted property paths are followed through references, nested maps and entry lists when
 * filtering, ordering and querying.
 */
package kd.bos.orm.store;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the hosting platform's database: one in-memory store of records keyed by entity
 * name, loaded from and saved to one JSON file ({"context": {..}, "entities": {name: [records]}},
 * a reference written as {"@ref": entity, "id": id}; path from the system property
 * {@code ebg.store}, default {@code run/data/tenant.json}). All access is
 * synchronized, so pool threads may use it concurrently. Objects handed out are copies.
 */
public final class DataStore {

    public static final String REF_KEY = "@ref";

    private static final DataStore INSTANCE = new DataStore();

    private final Map<String, LinkedHashMap<Object, Map<String, Object>>> entities = new LinkedHashMap<>();
    private final Map<String, Object> context = new LinkedHashMap<>();

    private DataStore() {
    }

    public static DataStore get() {
        return INSTANCE;
    }

    /** The data file named by the system property {@code ebg.store} (default run/data/tenant.json). */
    public static File defaultFile() {
        return new File(System.getProperty("ebg.store", "run/data/tenant.json"));
    }

    // ------------------------------------------------------------------ file

    /** Replaces the store's content with the file's; a missing file gives an empty store. */
    public synchronized void load(File file) throws IOException {
        entities.clear();
        context.clear();
        if (!file.isFile()) {
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JSONObject root = JSON.parseObject(text, Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        if (root == null) {
            return;
        }
        JSONObject ctx = root.getJSONObject("context");
        if (ctx != null) {
            context.putAll(ctx);
        }
        JSONObject ents = root.getJSONObject("entities");
        if (ents != null) {
            for (Map.Entry<String, Object> e : ents.entrySet()) {
                LinkedHashMap<Object, Map<String, Object>> recs = table(e.getKey());
                if (e.getValue() instanceof JSONArray) {
                    for (Object o : (JSONArray) e.getValue()) {
                        if (o instanceof JSONObject) {
                            Map<String, Object> rec = fromJsonRecord((JSONObject) o);
                            Object id = rec.get("id");
                            // A record without an id gets a generated one, so the next saved file
                            // holds ids that the source file did not.
                            if (id == null) {
                                id = ID.genLongId();
                                rec.put("id", id);
                            }
                            recs.put(id, rec);
                        }
                    }
                }
            }
        }
    }

    public synchronized void save(File file) throws IOException {
        JSONObject root = new JSONObject(true);
        root.put("context", new JSONObject(new LinkedHashMap<>(context)));
        JSONObject ents = new JSONObject(true);
        for (Map.Entry<String, LinkedHashMap<Object, Map<String, Object>>> e : entities.entrySet()) {
            JSONArray arr = new JSONArray();
            for (Map<String, Object> rec : e.getValue().values()) {
                arr.add(toJsonRecord(rec));
            }
            ents.put(e.getKey(), arr);
        }
        root.put("entities", ents);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        String text = JSON.toJSONString(root, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The "context" part of the data file (tenant id and the like), modifiable. */
    public synchronized Map<String, Object> getContext() {
        return context;
    }

    /** Number of records per entity. */
    public synchronized Map<String, Integer> counts() {
        Map<String, Integer> out = new TreeMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, Map<String, Object>>> e : entities.entrySet()) {
            out.put(e.getKey(), e.getValue().size());
        }
        return out;
    }

    private static Map<String, Object> fromJsonRecord(JSONObject o) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.entrySet()) {
            Object v = fromJson(e.getValue());
            if ("id".equals(e.getKey())) {
                v = normId(v);
            }
            rec.put(e.getKey(), v);
        }
        return rec;
    }

    private static Object fromJson(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey(REF_KEY)) {
                return new Ref(o.getString(REF_KEY), normId(o.get("id")));
            }
            return fromJsonRecord(o);
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object x : (JSONArray) v) {
                list.add(fromJson(x));
            }
            return list;
        }
        // Strings recognized by Values.isDateString come back as Dates, pairing with toJson, which
        // writes Dates through Values.formatDate.
        if (v instanceof String && Values.isDateString((String) v)) {
            return Values.toDate(v);
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Object toJson(Object v) {
        if (v instanceof Ref) {
            JSONObject o = new JSONObject(true);
            o.put(REF_KEY, ((Ref) v).getEntity());
            o.put("id", ((Ref) v).getId());
            return o;
        }
        if (v instanceof Map) {
            return toJsonRecord((Map<String, Object>) v);
        }
        if (v instanceof List) {
            JSONArray arr = new JSONArray();
            for (Object x : (List<Object>) v) {
                arr.add(toJson(x));
            }
            return arr;
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        return v;
    }

    private static JSONObject toJsonRecord(Map<String, Object> rec) {
        JSONObject o = new JSONObject(true);
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            o.put(e.getKey(), toJson(e.getValue()));
        }
        return o;
    }

    /** Ids are Longs when numeric. */
    static Object normId(Object id) {
        if (id == null) {
            return null;
        }
        if (id instanceof DynamicObject) {
            return normId(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String s = String.valueOf(id).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static boolean isNewId(Object id) {
        // Null and 0 both mean not yet saved, so save assigns a fresh id.
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    private LinkedHashMap<Object, Map<String, Object>> table(String entity) {
        return entities.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    // ------------------------------------------------------------------ reading

    /** Value of a (dotted) property of a stored record, through references; a List over entries. */
    @SuppressWarnings("unchecked")
    private Object resolvePath(Map<String, Object> rec, String path) {
        if (rec == null) {
            return null;
        }
        if (rec.containsKey(path)) {
            return rec.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object first = rec.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (first instanceof Ref) {
            Ref ref = (Ref) first;
            LinkedHashMap<Object, Map<String, Object>> t = entities.get(ref.getEntity());
            return t == null ? null : resolvePath(t.get(ref.getId()), rest);
        }
        if (first instanceof Map) {
            return resolvePath((Map<String, Object>) first, rest);
        }
        // Over entry rows the result is one flat list of each row's value, which QFilter's
        // conditions then test element by element.
        if (first instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object row : (List<Object>) first) {
                if (row instanceof Map) {
                    Object v = resolvePath((Map<String, Object>) row, rest);
                    if (v instanceof Collection) {
                        out.addAll((Collection<Object>) v);
                    } else {
                        out.add(v);
                    }
                }
            }
            return out;
        }
        return null;
    }

    private List<Map<String, Object>> select(String entity, QFilter[] filters, String orderBy) {
        LinkedHashMap<Object, Map<String, Object>> t = entities.get(entity);
        List<Map<String, Object>> out = new ArrayList<>();
        if (t == null) {
            return out;
        }
        for (Map<String, Object> rec : t.values()) {
            if (QFilter.testAll(filters, p -> resolvePath(rec, p))) {
                out.add(rec);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Map<String, Object>> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                String prop = words[0];
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                // Each comma-separated part adds a tie-breaking comparator, so "amount desc, id"
                // sorts by amount descending, then by id ascending.
                Comparator<Map<String, Object>> c = (a, b) -> Values.compare(resolvePath(a, prop), resolvePath(b, prop));
                if (desc) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            if (cmp != null) {
                out.sort(cmp);
            }
        }
        return out;
    }

    private static List<String[]> fields(String select) {
        List<String[]> out = new ArrayList<>();
        if (select == null) {
            return out;
        }
        for (String f : select.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            out.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return out;
    }

    /** Top-level properties named by a select string; null means all (empty or "*"). */
    private static Set<String> topProps(String select) {
        List<String[]> fs = fields(select);
        if (fs.isEmpty()) {
            return null;
        }
        Set<String> props = new HashSet<>();
        // id is always kept, so loaded objects keep their primary key.
        props.add("id");
        for (String[] f : fs) {
            if ("*".equals(f[0])) {
                return null;
            }
            int dot = f[0].indexOf('.');
            props.add(dot < 0 ? f[0] : f[0].substring(0, dot));
        }
        return props;
    }

    @SuppressWarnings("unchecked")
    private static Object fromStored(String entity, String prop, Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Map) {
            return toObject(entity + "." + prop, (Map<String, Object>) v, null);
        }
        if (v instanceof List) {
            List<DynamicObject> rows = new ArrayList<>();
            List<Object> plain = new ArrayList<>();
            for (Object x : (List<Object>) v) {
                if (x instanceof Map) {
                    rows.add(toObject(entity + "." + prop, (Map<String, Object>) x, null));
                } else {
                    plain.add(x);
                }
            }
            // A list of plain values stays a list; rows that are maps become a
            // DynamicObjectCollection.
            if (!plain.isEmpty() && rows.isEmpty()) {
                return new ArrayList<>(plain);
            }
            return new DynamicObjectCollection(rows);
        }
        return v;
    }

    private static DynamicObject toObject(String entity, Map<String, Object> rec, Set<String> props) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            if (props == null || props.contains(e.getKey())) {
                obj.set(e.getKey(), fromStored(entity, e.getKey(), e.getValue()));
            }
        }
        return obj;
    }

    /** Full objects (the selected top-level properties; references load lazily). */
    public synchronized DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy,
                                             int start, int limit) {
        List<Map<String, Object>> recs = select(entity, filters, orderBy);
        Set<String> props = topProps(select);
        List<DynamicObject> out = new ArrayList<>();
        // A negative limit means no limit, and a negative start counts as 0.
        for (int i = Math.max(start, 0); i < recs.size() && (limit < 0 || out.size() < limit); i++) {
            out.add(toObject(entity, recs.get(i), props));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Full objects by primary keys, in the order given (missing ones left out). */
    public synchronized DynamicObject[] loadByPks(String entity, Object[] pks) {
        List<DynamicObject> out = new ArrayList<>();
        LinkedHashMap<Object, Map<String, Object>> t = entities.get(entity);
        if (t != null && pks != null) {
            for (Object pk : pks) {
                Map<String, Object> rec = t.get(normId(pk));
                if (rec != null) {
                    out.add(toObject(entity, rec, null));
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The referenced record as a full object, or null when it does not exist. */
    public synchronized DynamicObject loadRef(Ref ref) {
        LinkedHashMap<Object, Map<String, Object>> t = entities.get(ref.getEntity());
        Map<String, Object> rec = t == null ? null : t.get(ref.getId());
        return rec == null ? null : toObject(ref.getEntity(), rec, null);
    }

    /**
     * Flat query rows: one key per selected field as written (or its alias); a bare reference
     * field gives the referenced id, a dotted field the value reached through the reference.
     */
    public synchronized List<DynamicObject> query(String entity, String select, QFilter[] filters, String orderBy,
                                                  int limit) {
        List<Map<String, Object>> recs = select(entity, filters, orderBy);
        List<String[]> fs = fields(select);
        List<DynamicObject> out = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entity);
        for (Map<String, Object> rec : recs) {
            if (limit >= 0 && out.size() >= limit) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            if (fs.isEmpty() || (fs.size() == 1 && "*".equals(fs.get(0)[0]))) {
                for (Map.Entry<String, Object> e : rec.entrySet()) {
                    row.set(e.getKey(), flat(e.getValue()));
                }
            } else {
                for (String[] f : fs) {
                    row.set(f[1], flat(resolvePath(rec, f[0])));
                }
            }
            out.add(row);
        }
        return out;
    }

    private static Object flat(Object v) {
        if (v instanceof Ref) {
            return ((Ref) v).getId();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    public synchronized boolean exists(String entity, QFilter[] filters) {
        return !select(entity, filters, null).isEmpty();
    }

    // ------------------------------------------------------------------ writing

    /**
     * Inserts or updates objects: a new id (ID.genLongId) is given to objects without one; the
     * properties an object holds overwrite the stored ones, others stay.
     */
    public synchronized void save(DynamicObject[] objects) {
        if (objects == null) {
            return;
        }
        for (DynamicObject obj : objects) {
            if (obj == null) {
                continue;
            }
            String entity = obj.getDynamicObjectType() == null ? null : obj.getDynamicObjectType().getName();
            if (entity == null) {
                throw new IllegalArgumentException("save: object without entity type");
            }
            Object id = normId(obj.getPkValue());
            if (isNewId(id)) {
                id = ID.genLongId();
            }
            obj.set("id", id);
            LinkedHashMap<Object, Map<String, Object>> t = table(entity);
            Map<String, Object> rec = t.get(id);
            if (rec == null) {
                rec = new LinkedHashMap<>();
                rec.put("id", id);
                t.put(id, rec);
            }
            for (Map.Entry<String, Object> e : obj.getDataMap().entrySet()) {
                // Keys containing a dot are not stored, so only top-level properties reach the
                // record.
                if (e.getKey().indexOf('.') >= 0) {
                    continue;
                }
                rec.put(e.getKey(), "id".equals(e.getKey()) ? id : toStored(e.getValue()));
            }
        }
    }

    private static Object toStored(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object pk = normId(o.getPkValue());
            if (pk == null || o.getDynamicObjectType() == null) {
                return null;
            }
            return new Ref(o.getDynamicObjectType().getName(), pk);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                Map<String, Object> m = new LinkedHashMap<>();
                Object id = normId(row.getPkValue());
                // Entry rows without an id get one here, and it is written into the row object as
                // well.
                if (isNewId(id)) {
                    id = ID.genLongId();
                    row.set("id", id);
                }
                for (Map.Entry<String, Object> e : row.getDataMap().entrySet()) {
                    m.put(e.getKey(), "id".equals(e.getKey()) ? id : toStored(e.getValue()));
                }
                rows.add(m);
            }
            return rows;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof LocalDate || v instanceof LocalDateTime) {
            return Values.toDate(v);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        return v;
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        LinkedHashMap<Object, Map<String, Object>> t = entities.get(entity);
        if (t == null) {
            return 0;
        }
        int n = 0;
        // Records are matched first and removed afterwards, so the table is not changed while it
        // is being iterated.
        for (Map<String, Object> rec : select(entity, filters, null)) {
            if (t.remove(rec.get("id")) != null) {
                n++;
            }
        }
        return n;
    }

    public synchronized int deleteByPks(String entity, Object[] pks) {
        LinkedHashMap<Object, Map<String, Object>> t = entities.get(entity);
        int n = 0;
        if (t != null && pks != null) {
            for (Object pk : pks) {
                if (t.remove(normId(pk)) != null) {
                    n++;
                }
            }
        }
        return n;
    }
}
