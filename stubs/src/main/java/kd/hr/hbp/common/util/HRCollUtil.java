// Stand-in of the platform class kd.hr.hbp.common.util.HRCollUtil: null-safe collection checks.
package kd.hr.hbp.common.util;

import java.util.Collection;

public final class HRCollUtil {

    private HRCollUtil() {
    }

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return !isEmpty(coll);
    }
}
