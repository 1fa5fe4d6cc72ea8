// Stand-in internals: default values, type coercion and the loose comparison of the store and its filters.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {

    private Values() {
    }

    public static Object defaultOf(String type) {
        switch (type == null ? "text" : type) {
            case "text":
            case "multilang":
                return "";
            case "boolean":
                return Boolean.FALSE;
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    public static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** A reference value as the pk it stands for: a String for entity objects, else a Long. */
    public static Object toPk(String refEntity, Object value) {
        Object pk = pkOf(value);
        Meta.EntityMeta meta = Meta.entity(refEntity);
        if (pk == null || Meta.ENTITY_OBJECTS.contains(refEntity) || (meta != null && meta.hasStringPk())) {
            return pk == null ? null : pk.toString();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString().trim();
        return text.isEmpty() ? null : (Object) Long.valueOf(text);
    }

    /** No pk yet: null, "" or 0. */
    public static boolean blankPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    public static Object coerce(String type, Object value) {
        if (value == null) {
            return defaultOf(type);
        }
        switch (type == null ? "text" : type) {
            case "text":
            case "multilang":
                return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : asString(value);
            case "boolean":
                return asBoolean(value);
            case "long":
                return asLong(value);
            case "int":
                return (int) asLong(value);
            case "decimal":
                return asDecimal(value);
            case "date":
                return asDate(value);
            default:
                return value;
        }
    }

    public static String asString(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        throw new ClassCastException(value.getClass().getName() + " cannot be cast to java.lang.String");
    }

    public static long asLong(Object value) {
        Object pk = pkOf(value);
        if (pk == null) {
            return 0L;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof Boolean) {
            return (Boolean) pk ? 1L : 0L;
        }
        if (pk instanceof Date) {
            return ((Date) pk).getTime();
        }
        String text = pk.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static boolean asBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static BigDecimal asDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static Date asDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private static boolean numeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (!(value instanceof String)) {
            return false;
        }
        String text = ((String) value).trim();
        return !text.isEmpty() && text.matches("-?\\d+(\\.\\d+)?");
    }

    /** Loose equality: Boolean vs "1"/"0", numbers vs numeric text, a reference vs its pk. */
    public static boolean looseEquals(Object a, Object b) {
        a = pkOf(a);
        b = pkOf(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return asBoolean(a) == asBoolean(b) && booleanLike(a) && booleanLike(b);
        }
        if (a instanceof Date || b instanceof Date) {
            return compare(a, b) == 0;
        }
        if (numeric(a) && numeric(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean booleanLike(Object value) {
        if (value instanceof Boolean || value instanceof Number) {
            return true;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "0".equals(text) || "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
    }

    /** Ordering for the range operators and order by; nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = pkOf(a);
        b = pkOf(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            return asDate(a).compareTo(asDate(b));
        }
        if (numeric(a) && numeric(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(asBoolean(a), asBoolean(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
