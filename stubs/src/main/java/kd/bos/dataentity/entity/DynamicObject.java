// Stand-in of the platform class kd.bos.dataentity.entity.DynamicObject: one row of an entity, read and written by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;
import standin.Values;
import standin.Store;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType type;
    private final String typeName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this(type, true);
    }

    /** A new object; with defaults every declared property holds its default value. */
    public DynamicObject(DynamicObjectType type, boolean defaults) {
        this.type = type;
        this.typeName = type == null ? null : type.getName();
        Meta.EntityMeta meta = type == null ? null : type.getMeta();
        if (!defaults || meta == null || type.isQueryResult()) {
            return;
        }
        values.put("id", meta.hasStringPk() ? "" : (Object) 0L);
        if (meta.parent != null) {
            values.put("seq", 0);
        }
        for (Meta.FieldMeta field : meta.fields.values()) {
            values.put(field.name, defaultValue(field));
        }
    }

    /** After deserialisation the type is looked up again by its entity number. */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        type = kd.bos.entity.EntityMetadataCache.getDataEntityType(typeName);
        if (type == null) {
            type = new DynamicObjectType(typeName);
        }
    }

    private Object defaultValue(Meta.FieldMeta field) {
        if (field.isEntry() || field.isMulRef()) {
            return new DynamicObjectCollection(type.getEntryType(field.name));
        }
        return Values.defaultOf(field.type);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name) || values.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** The properties this object carries (a partial object carries only what was selected). */
    public Map<String, Object> carried() {
        return values;
    }

    private Meta.FieldMeta field(String key) {
        return type.getMeta() == null ? null : type.getMeta().field(key);
    }

    public Object get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (values.containsKey(key)) {
            return resolve(key, values.get(key));
        }
        if (key.endsWith("_id")) {
            Meta.FieldMeta ref = field(key.substring(0, key.length() - 3));
            if (ref != null && ref.isRef()) {
                return Values.pkOf(values.get(ref.name));
            }
        }
        int dot = key.indexOf('.');
        for (int at = key.lastIndexOf('.'); type.isQueryResult() && at > dot; at = key.lastIndexOf('.', at - 1)) {
            // a query result carrying a selected dotted reference ("a.b") reads further through it ("a.b.c")
            if (values.containsKey(key.substring(0, at)) && get(key.substring(0, at)) instanceof DynamicObject) {
                return ((DynamicObject) get(key.substring(0, at))).get(key.substring(at + 1));
            }
        }
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                Collection<DynamicObject> rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.iterator().next().get(rest);
            }
            return null;
        }
        if ("id".equals(key)) {
            return null;
        }
        Meta.FieldMeta field = field(key);
        if (field != null) {
            return field.isEntry() || field.isMulRef() ? getDynamicObjectCollection(key) : Values.defaultOf(field.type);
        }
        throw new IllegalArgumentException("property '" + name + "' does not exist on " + type.getName());
    }

    /** A reference held as a raw pk is resolved on first read. */
    private Object resolve(String key, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Meta.FieldMeta field = field(key);
        if (field != null && field.isRef() && (!type.isQueryResult() || !key.contains("."))) {
            DynamicObject target = Store.resolve(field.refEntity, value);
            values.put(key, target);
            return target;
        }
        return value;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase(Locale.ROOT);
        Meta.FieldMeta field = field(key);
        if (field == null && key.endsWith("_id")) {
            Meta.FieldMeta ref = field(key.substring(0, key.length() - 3));
            if (ref != null && ref.isRef()) {
                values.put(ref.name, Values.toPk(ref.refEntity, value));
                return;
            }
        }
        if (field == null) {
            if ("id".equals(key) || "seq".equals(key) || type.isQueryResult()
                    || type.getProperties().containsKey(key)) {
                values.put(key, value instanceof Integer && "id".equals(key) ? Long.valueOf((Integer) value) : value);
                return;
            }
            throw new IllegalArgumentException("property '" + name + "' does not exist on " + type.getName());
        }
        if (field.isRef()) {
            values.put(key, value instanceof DynamicObject ? value : Values.toPk(field.refEntity, value));
        } else if (field.isEntry() || field.isMulRef()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(key));
            if (value instanceof Collection) {
                for (Object row : (Collection<?>) value) {
                    rows.add(field.isMulRef() && !(row instanceof DynamicObject) ? mulRow(rows, row) : (DynamicObject) row);
                }
            }
            values.put(key, rows);
        } else {
            values.put(key, Values.coerce(field.type, value));
        }
    }

    private static DynamicObject mulRow(DynamicObjectCollection rows, Object pk) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("fbasedataid", pk);
        return row;
    }

    public String getString(String name) {
        return Values.asString(get(name));
    }

    public long getLong(String name) {
        return Values.asLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.asLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.asBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.asDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        throw new ClassCastException(value.getClass().getName() + " cannot be cast to DynamicObject (" + name + ")");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Object value = values.get(key);
        if (value == null && !key.contains(".")) {
            value = new DynamicObjectCollection(type.getEntryType(key));
            values.put(key, value);
        } else if (value == null) {
            value = get(key);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + values.get("id");
    }
}
