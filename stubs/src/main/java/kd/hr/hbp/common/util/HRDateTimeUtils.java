// Stand-in of the platform class kd.hr.hbp.common.util.HRDateTimeUtils: date arithmetic and parts.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** The current moment. */
    public static Date getNowDate() {
        return new Date();
    }

    /** Today at 00:00. */
    public static Date curDate() {
        return truncateDate(new Date());
    }

    /** The same day at 00:00; null gives null. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        return toDate(toLocalDate(date).atStartOfDay());
    }

    /** The date cut to its day (yyyy-MM-dd); null gives null. */
    public static Date splitYYYY_MM_DD(Date date) {
        return truncateDate(date);
    }

    /** The date moved by whole days, keeping its time of day; null gives null. */
    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
        return toDate(time.plusDays(days));
    }

    /** The end of open-ended periods: 2999-12-31 00:00. */
    public static Date getSysMaxDate() {
        return toDate(LocalDate.of(2999, 12, 31).atStartOfDay());
    }

    /** The date in the given pattern; null gives null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static int getYear(Date date) {
        return toLocalDate(date).getYear();
    }

    /** 1 to 4. */
    public static int getQuarter(Date date) {
        return (toLocalDate(date).getMonthValue() - 1) / 3 + 1;
    }

    /** 1 to 12. */
    public static int getMonth(Date date) {
        return toLocalDate(date).getMonthValue();
    }

    /** ISO week of the year (weeks start on Monday), 1 to 53. */
    public static int getWeek(Date date) {
        return toLocalDate(date).get(WeekFields.ISO.weekOfWeekBasedYear());
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
