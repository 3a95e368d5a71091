/*
 * Stand-in for the platform class kd.hr.hbp.common.util.HRDateTimeUtils, written from this project's callers.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Date arithmetic and formatting of the HR base layer. */
public class HRDateTimeUtils {

    /** The date moved by a number of days (negative: earlier); null stays null. */
    public static Date addDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** The date in a SimpleDateFormat pattern; null gives null. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
