// Stand-in of the platform class kd.hr.hbp.common.util.DateUtils: formats a date with a pattern.
package kd.hr.hbp.common.util;

import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /** The date in the pattern; a null date gives null. */
    public static String dateToString(Date date, String pattern) {
        return HRDateTimeUtils.format(date, pattern);
    }
}
