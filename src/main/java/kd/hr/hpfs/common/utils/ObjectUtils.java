/*
 * Emptiness check for request values: null, an empty char sequence, collection, map or array,
 * and an empty Optional are empty; anything else (numbers, dates, ...) is not.
 */
package kd.hr.hpfs.common.utils;

public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object object) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(object);
    }
}
