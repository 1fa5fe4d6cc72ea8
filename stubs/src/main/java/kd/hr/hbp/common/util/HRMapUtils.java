// Stand-in of the platform class kd.hr.hbp.common.util.HRMapUtils: null-safe map check.
package kd.hr.hbp.common.util;

import java.util.Map;

public final class HRMapUtils {

    private HRMapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
