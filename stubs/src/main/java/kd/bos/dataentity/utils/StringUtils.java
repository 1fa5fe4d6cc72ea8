// Stand-in of the platform class kd.bos.dataentity.utils.StringUtils: null-safe string helpers.
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The first len characters (all of a shorter text); null stays null. */
    public static String left(String str, int len) {
        if (str == null) {
            return null;
        }
        if (len <= 0) {
            return "";
        }
        return str.length() <= len ? str : str.substring(0, len);
    }
}
