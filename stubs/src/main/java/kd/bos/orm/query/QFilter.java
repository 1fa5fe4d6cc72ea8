// Stand-in of the platform class kd.bos.orm.query.QFilter: a filter condition evaluated by the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Meta;
import standin.Store;
import standin.Values;

/**
 * Conditions are evaluated in memory on store rows. test folds the nests in order, with and
 * binding tighter than or, and a join condition looks through the joined entity's stored rows for
 * a match.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private String joinEntity;
    private String joinField;
    private static final Set<String> POSITIVE = Set.of("=", ">", ">=", "<", "<=", "in", "like", "ftlike", "is not null");

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim().toLowerCase(Locale.ROOT);
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** Adds a condition that must hold too; changes this filter and returns it. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds an alternative; changes this filter and returns it. */
    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Holds when a row of the joined entity exists whose joined field equals this row's field and that passes the filter. */
    public static QFilter join(String field, String joinField, QFilter filter) {
        QFilter join = new QFilter(field, "join", filter);
        int dot = joinField.indexOf('.');
        join.joinEntity = joinField.substring(0, dot).toLowerCase(Locale.ROOT);
        join.joinField = joinField.substring(dot + 1).toLowerCase(Locale.ROOT);
        return join;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** All filters hold; the positive conditions on one entry's fields must hold on the same entry row. */
    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        Map<String, List<QFilter>> byEntry = new LinkedHashMap<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            String entry = filter == null ? null : filter.entryOf(row);
            if (entry != null) {
                byEntry.computeIfAbsent(entry, k -> new ArrayList<>()).add(filter.unprefixed(entry + "."));
            } else if (filter != null && !filter.test(row)) {
                return false;
            }
        }
        return byEntry.entrySet().stream().allMatch(group -> row.getDynamicObjectCollection(group.getKey()).stream()
                .anyMatch(entryRow -> group.getValue().stream().allMatch(filter -> filter.test(entryRow))));
    }

    /** The entry of the row that this positive condition without nests reaches into, else null. */
    private String entryOf(DynamicObject row) {
        int dot = property == null ? -1 : property.indexOf('.');
        if (dot < 0 || !nests.isEmpty() || !POSITIVE.contains(cp)) {
            return null;
        }
        Meta.EntityMeta meta = row.getDataEntityType().getMeta();
        Meta.FieldMeta field = meta == null ? null : meta.field(property.substring(0, dot));
        return field != null && field.isEntry() ? property.substring(0, dot) : null;
    }

    /** Evaluates the condition and its nests on a full object; and binds tighter than or. */
    public boolean test(DynamicObject row) {
        boolean any = false;
        boolean group = self(row);
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            if ("or".equals(nest[0])) {
                any |= group;
                group = filter.test(row);
            } else {
                group = group && filter.test(row);
            }
        }
        // For a.or(b).and(c): group starts as a, the or nest moves a into any and sets group to b,
        // and the and nest makes group b && c, so the result is a || (b && c).
        return any || group;
    }

    private boolean self(DynamicObject row) {
        if ("join".equals(cp)) {
            List<Object> mine = values(row, property);
            String prefix = joinEntity + ".";
            for (DynamicObject other : Store.select(joinEntity, null, null, 0, -1)) {
                if (values(other, joinField).stream().anyMatch(v -> mine.stream().anyMatch(m -> Values.looseEquals(m, v)))
                        && ((QFilter) value).unprefixed(prefix).test(other)) {
                    return true;
                }
            }
            return false;
        }
        List<Object> candidates = values(row, property);
        switch (cp) {
            case "is null":
                return candidates.isEmpty() || candidates.stream().anyMatch(QFilter::blank);
            case "is not null":
                return candidates.stream().anyMatch(v -> !blank(v));
            case "!=":
            case "<>":
                return candidates.stream().noneMatch(v -> Values.looseEquals(v, value));
            case "not in":
                return candidates.stream().noneMatch(v -> list(value).stream().anyMatch(x -> Values.looseEquals(v, x)));
            default:
                return candidates.stream().anyMatch(this::matches);
        }
    }

    private static boolean blank(Object v) {
        // Zero counts as blank, so "is null" matches a reference id of 0 and "is not null" rejects
        // it.
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L);
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return Values.looseEquals(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return list(value).stream().anyMatch(x -> Values.looseEquals(v, x));
            case "like":
                // Only % is a wildcard and the whole text must match: "ab%" becomes \Qab\E.*\Q\E,
                // and _ stays a literal character, unlike SQL like.
                return v != null && Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q"),
                        Pattern.DOTALL).matcher(Values.asString(Values.pkOf(v))).matches();
            case "ftlike":
                return v != null && Values.asString(Values.pkOf(v)).contains(String.valueOf(value));
            default:
                throw new IllegalArgumentException("stand-in: unsupported filter operator '" + cp + "'");
        }
    }

    private static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    /** The values a dotted path reaches; through entries and multi-select rows any row counts. */
    private static List<Object> values(Object current, String path) {
        List<Object> found = new ArrayList<>();
        collect(current, path.split("\\."), 0, found);
        return found;
    }

    private static void collect(Object current, String[] parts, int index, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, parts, index, found);
            }
            return;
        }
        if (index == parts.length || current == null) {
            found.add(current);
            return;
        }
        DynamicObject row = (DynamicObject) current;
        String name = parts[index];
        Meta.EntityMeta meta = row.getDataEntityType().getMeta();
        Meta.FieldMeta field = meta == null ? null : meta.field(name);
        boolean last = index == parts.length - 1;
        if (field != null && field.isRef() && (last || (index == parts.length - 2 && "id".equals(parts[index + 1])))) {
            Object pk = row.get(name + "_id");
            // An unset reference reads as "" when its entity is in Meta.ENTITY_OBJECTS and as 0L
            // otherwise, so "is null" finds it.
            found.add(pk == null ? (Meta.ENTITY_OBJECTS.contains(field.refEntity) ? "" : (Object) 0L) : pk);
            return;
        }
        if (field != null && field.isMulRef() && last) {
            collect(row.get(name), new String[]{"fbasedataid"}, 0, found);
            return;
        }
        collect(row.get(name), parts, index + 1, found);
    }

    private QFilter unprefixed(String prefix) {
        String name = property.startsWith(prefix) ? property.substring(prefix.length()) : property;
        QFilter copy = new QFilter(name, cp, value);
        copy.joinEntity = joinEntity;
        copy.joinField = joinField;
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).unprefixed(prefix)});
        }
        return copy;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        Object value = json.get("v");
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("cp")) {
            value = fromJson((JSONObject) value);
        } else if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                // Integer values read from JSON become Long, so a serialized id keeps its long
                // type.
                items.add(item instanceof Integer ? Long.valueOf((Integer) item) : item);
            }
            value = items;
        } else if (value instanceof Integer) {
            value = Long.valueOf((Integer) value);
        }
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), value);
        filter.joinEntity = json.getString("je");
        filter.joinField = json.getString("jf");
        JSONArray nestArray = json.getJSONArray("n");
        for (int i = 0; nestArray != null && i < nestArray.size(); i++) {
            JSONObject item = nestArray.getJSONObject(i);
            filter.nests.add(new Object[]{item.getString("op"), fromJson(item.getJSONObject("f"))});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
