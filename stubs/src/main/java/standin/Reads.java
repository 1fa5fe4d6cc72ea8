// Stand-in internals: the three read modes (full objects, selected fields, flat original rows) over the store.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Reads {

    private Reads() {
    }

    /** The select list split on commas, trimmed, empty items skipped. */
    public static List<String> columns(String select) {
        Set<String> columns = new LinkedHashSet<>();
        for (String item : (select == null ? "" : select).split(",")) {
            if (!item.trim().isEmpty()) {
                columns.add(item.trim().toLowerCase(Locale.ROOT));
            }
        }
        return new ArrayList<>(columns);
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        return Store.select(entity, filters, orderBy, start, limit).toArray(new DynamicObject[0]);
    }

    /** Objects with the selected fields (and id); references stay objects, dotted columns keep their name. */
    public static DynamicObject[] query(String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> rows = Store.select(entity, filters, orderBy, start, limit);
        DynamicObject[] result = new DynamicObject[rows.size()];
        if (rows.isEmpty()) {
            return result;
        }
        Meta.EntityMeta meta = Meta.require(entity);
        DynamicObjectType type = DynamicObjectType.queryType(meta);
        List<String> columns = columns(select);
        columns.add(0, "id");
        for (String column : columns) {
            type.addQueryColumn(collectionHead(meta, column) == null ? column : collectionHead(meta, column));
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject full = rows.get(i);
            DynamicObject partial = new DynamicObject(type, false);
            for (String column : columns) {
                String head = collectionHead(meta, column);
                if (head != null) {
                    partial.carried().put(head, full.getDynamicObjectCollection(head));
                } else if (column.contains(".")) {
                    partial.carried().put(column, full.get(column));
                } else {
                    partial.carried().put(column, full.carried().get(column));
                }
            }
            result[i] = partial;
        }
        return result;
    }

    private static String collectionHead(Meta.EntityMeta meta, String column) {
        String head = column.contains(".") ? column.substring(0, column.indexOf('.')) : column;
        Meta.FieldMeta field = meta.field(head);
        return field != null && (field.isEntry() || field.isMulRef()) ? head : null;
    }

    /** Flat rows keyed by the select text; a bare reference is its raw pk; one row per entry row. */
    public static DynamicObjectCollection queryOriginal(String entity, String select, QFilter[] filters,
                                                       String orderBy, int start, int limit) {
        Meta.EntityMeta meta = Meta.require(entity);
        DynamicObjectType type = new DynamicObjectType(meta.number);
        List<String> columns = columns(select);
        columns.forEach(type::addQueryColumn);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        String entry = null;
        for (String column : columns) {
            String head = collectionHead(meta, column);
            if (head != null && meta.field(head).isEntry() && column.contains(".")) {
                entry = head;
            }
        }
        for (DynamicObject full : Store.select(entity, filters, orderBy, start, limit)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(full.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject flat = new DynamicObject(type, false);
                for (String column : columns) {
                    boolean inEntry = entry != null && column.startsWith(entry + ".");
                    Object value = inEntry ? (entryRow == null ? null
                            : flatValue(entryRow, column.substring(entry.length() + 1))) : flatValue(full, column);
                    flat.carried().put(column, value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    private static Object flatValue(DynamicObject object, String path) {
        String[] parts = path.split("\\.");
        DynamicObject current = object;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (next instanceof DynamicObjectCollection) {
                next = ((DynamicObjectCollection) next).isEmpty() ? null : ((DynamicObjectCollection) next).get(0);
            }
            if (!(next instanceof DynamicObject)) {
                return null;
            }
            current = (DynamicObject) next;
        }
        String last = parts[parts.length - 1];
        Meta.EntityMeta meta = current.getDataEntityType().getMeta();
        Meta.FieldMeta field = meta == null ? null : meta.field(last);
        if (field != null && field.isRef()) {
            return current.get(last + "_id");
        }
        return "id".equals(last) ? current.getPkValue() : current.get(last);
    }
}
