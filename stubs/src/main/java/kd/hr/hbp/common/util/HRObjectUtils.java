// Stand-in of the platform class kd.hr.hbp.common.util.HRObjectUtils: generic emptiness check.
package kd.hr.hbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    /**
     * True for null, empty text, an empty collection, map or array, and a multilingual text
     * without a non-blank value in the current language; false for anything else.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof LocaleString) {
            String value = ((LocaleString) obj).getLocaleValue();
            return value == null || value.trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }
}
