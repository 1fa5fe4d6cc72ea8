// Stand-in internals: the one in-memory store behind every data-access class of the platform stand-in.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Holds every entity's rows in static in-memory maps for the life of the JVM instead of a
 * database, so nothing outlives the process and reset() wipes all tables, the journal and
 * registered hooks.
 */
public final class Store {
    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final List<Map<String, Object>> JOURNAL = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final List<Runnable> RESET_HOOKS = new ArrayList<>();

    private Store() {
    }

    /** A new id that no saved row has; ORM ids and save ids share this counter. */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static void seen(Object pk) {
        if (pk instanceof Number) {
            IDS.accumulateAndGet(((Number) pk).longValue(), Math::max);
        }
    }

    /** Empties the store and its journal (tests and each run start clean). */
    public static synchronized void reset() {
        TABLES.clear();
        JOURNAL.clear();
        Recorder.clear();
        RESET_HOOKS.forEach(Runnable::run);
    }

    /** Lets an in-memory stand-in (message centre, app cache) start clean with the store. */
    public static synchronized void onReset(Runnable hook) {
        RESET_HOOKS.add(hook);
    }

    /** The changes since the last reset or {@link #clearJournal()}: op, entity, id, row. */
    public static synchronized List<Map<String, Object>> journal() {
        return new ArrayList<>(JOURNAL);
    }

    public static synchronized void clearJournal() {
        JOURNAL.clear();
    }

    private static Map<Object, Map<String, Object>> table(Meta.EntityMeta meta) {
        return TABLES.computeIfAbsent(meta.table, key -> new LinkedHashMap<>());
    }

    // ---- reading -------------------------------------------------------------------------

    /** Full objects of the entity that pass the filters, ordered and sliced (limit -1: all). */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : all(Meta.require(entity))) {
            // Filters are tested in memory against every materialized row through QFilter.testAll,
            // with Values' loose comparison rather than SQL, so the cost grows with the whole
            // table.
            if (QFilter.testAll(filters, row)) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new ArrayList<>(rows.subList(from, to));
    }

    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> one = (a, b) -> Values.compare(a.get(parts[0]), b.get(parts[0]));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        return comparator;
    }

    private static synchronized List<DynamicObject> all(Meta.EntityMeta meta) {
        List<DynamicObject> rows = new ArrayList<>();
        if (meta.isEntityObject()) {
            for (Meta.EntityMeta entity : Meta.entities()) {
                if (!entity.isEntityObject()) {
                    rows.add(entityObject(meta, entity));
                }
            }
            return rows;
        }
        if (meta.entryOf != null) {
            String[] owner = meta.entryOf.toLowerCase(Locale.ROOT).split("\\.");
            Meta.EntityMeta ownerMeta = Meta.require(owner[0]);
            for (Map<String, Object> parent : table(ownerMeta).values()) {
                Object entries = parent.get(owner[1]);
                for (Object entry : entries instanceof List ? (List<?>) entries : List.of()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> raw = new LinkedHashMap<>((Map<String, Object>) entry);
                    raw.put(meta.parentField, parent.get("id"));
                    rows.add(materialize(meta, raw));
                }
            }
            return rows;
        }
        for (Map<String, Object> raw : table(meta).values()) {
            rows.add(materialize(meta, raw));
        }
        return rows;
    }

    private static DynamicObject entityObject(Meta.EntityMeta objectMeta, Meta.EntityMeta entity) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(objectMeta.number));
        row.set("id", entity.number);
        row.set("number", entity.number);
        row.set("name", entity.name);
        row.set("modeltype", entity.raw == null ? "" : entity.raw.getString("modelType"));
        row.set("bizappid", entity.raw == null ? null : entity.raw.getString("bizAppId"));
        return row;
    }

    /** The object a reference points at: the stored row, or an object holding only the pk. */
    public static DynamicObject resolve(String entity, Object pk) {
        Meta.EntityMeta meta = Meta.entity(entity);
        if (meta == null) {
            DynamicObject free = new DynamicObject(new DynamicObjectType(entity));
            free.set("id", pk);
            return free;
        }
        if (meta.isEntityObject()) {
            Meta.EntityMeta target = Meta.entity(pk.toString());
            if (target != null) {
                return entityObject(meta, target);
            }
        } else if (meta.entryOf == null) {
            Map<String, Object> raw;
            synchronized (Store.class) {
                raw = table(meta).get(Values.toPk(entity, pk));
            }
            if (raw != null) {
                return materialize(meta, raw);
            }
        } else {
            List<DynamicObject> rows = select(entity, new QFilter[]{new QFilter("id", "=", pk)}, null, 0, 1);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
        }
        DynamicObject missing = new DynamicObject(EntityMetadataCache.getDataEntityType(meta.number));
        missing.set("id", Values.toPk(entity, pk));
        return missing;
    }

    private static synchronized DynamicObject materialize(Meta.EntityMeta meta, Map<String, Object> raw) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(meta.number));
        fill(object, raw);
        return object;
    }

    private static void fill(DynamicObject object, Map<String, Object> raw) {
        Meta.EntityMeta meta = object.getDataEntityType().getMeta();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Meta.FieldMeta field = meta.field(entry.getKey());
            if (field == null) {
                if ("id".equals(entry.getKey()) || "seq".equals(entry.getKey())) {
                    object.carried().put(entry.getKey(), entry.getValue());
                }
                continue;
            }
            if (field.isEntry() || field.isMulRef()) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.name);
                rows.clear();
                for (Object item : (List<?>) entry.getValue()) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    @SuppressWarnings("unchecked")
                    Map<String, Object> rowRaw = field.isEntry() ? (Map<String, Object>) item : Map.of("fbasedataid", item);
                    fill(row, rowRaw);
                    rows.add(row);
                }
            } else {
                object.carried().put(field.name, entry.getValue());
            }
        }
    }

    // ---- writing -------------------------------------------------------------------------

    /** Inserts a new object (id assigned in place) or merges the properties it carries into its row. */
    public static synchronized Object save(DynamicObject object) {
        Meta.EntityMeta meta = object.getDataEntityType().getMeta();
        // Only plain top-level entities can be saved here: entry rows, entity-object rows and
        // types with a parent are refused with an IllegalArgumentException.
        if (meta == null || meta.isEntityObject() || meta.entryOf != null || meta.parent != null) {
            throw new IllegalArgumentException("stand-in: cannot save " + object.getDataEntityType().getName());
        }
        Map<String, Object> raw = toRaw(meta, object);
        Object pk = raw.get("id");
        if (Values.blankPk(pk)) {
            pk = meta.hasStringPk() ? (Object) String.valueOf(newId()) : (Object) newId();
            object.set("id", pk);
            raw.put("id", pk);
        }
        seen(pk);
        Map<Object, Map<String, Object>> table = table(meta);
        Map<String, Object> row = table.get(pk);
        String op = row == null ? "insert" : "update";
        if (row == null) {
            row = defaults(meta);
            table.put(pk, row);
        }
        row.putAll(raw);
        journal(op, meta.number, pk, row);
        return pk;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Meta.EntityMeta meta = Meta.require(entity);
        Map<String, Object> row = table(meta).remove(Values.toPk(entity, pk));
        if (row != null) {
            journal("delete", meta.number, row.get("id"), row);
        }
        return row != null;
    }

    private static void journal(String op, String entity, Object pk, Map<String, Object> row) {
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("op", op);
        change.put("entity", entity);
        change.put("id", pk);
        change.put("row", new LinkedHashMap<>(row));
        JOURNAL.add(change);
    }

    private static Map<String, Object> defaults(Meta.EntityMeta meta) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Meta.FieldMeta field : meta.fields.values()) {
            row.put(field.name, field.isEntry() || field.isMulRef() ? new ArrayList<>() : Values.defaultOf(field.type));
        }
        return row;
    }

    private static Map<String, Object> toRaw(Meta.EntityMeta meta, DynamicObject object) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : object.carried().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Meta.FieldMeta field = meta.field(key);
            if ("id".equals(key) || "seq".equals(key)) {
                raw.put(key, value);
            } else if (field == null || key.contains(".")) {
                continue;
            } else if (field.isRef()) {
                raw.put(key, Values.toPk(field.refEntity, value));
            } else if (field.isMulRef()) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject row : (Collection<DynamicObject>) value) {
                    pks.add(Values.toPk(field.refEntity, row.carried().get("fbasedataid")));
                }
                raw.put(key, pks);
            } else if (field.isEntry()) {
                List<Object> rows = new ArrayList<>();
                int seq = 0;
                for (DynamicObject row : (Collection<DynamicObject>) value) {
                    if (Values.blankPk(row.getPkValue())) {
                        row.set("id", newId());
                    }
                    if (Values.asLong(row.carried().get("seq")) == 0L) {
                        row.set("seq", seq + 1);
                    }
                    seq++;
                    seen(row.getPkValue());
                    rows.add(toRaw(field.entry, row));
                }
                raw.put(key, rows);
            } else {
                raw.put(key, Values.coerce(field.type, value));
            }
        }
        return raw;
    }
}
