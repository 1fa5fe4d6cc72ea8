// Stand-in of the platform class kd.hr.hbp.common.util.HRJSONUtils: reads a long from a loosely typed parameter.
package kd.hr.hbp.common.util;

public final class HRJSONUtils {

    private HRJSONUtils() {
    }

    /** A Number or numeric text as a Long; null or blank text gives null. */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        return Long.valueOf(text);
    }
}
