/*
 * Static date helpers built on Calendar and SimpleDateFormat. Each shift by days or months goes
 * through add, in the default time zone. Each formatter goes through date2String with a fixed
 * pattern.
 */
package kd.hrmp.hric.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String SHORT_PATTERN = "MM-dd";

    /**
     * Calendar.add carries into larger fields, so adding 1 day to Jan 31 gives Feb 1. Adding 1
     * month to Jan 31 clamps to the last day of February. The passed Date itself is left
     * unchanged.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 日期加天数
     */
    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * 日期加月数
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * 两个时间相差的秒数
     */
    public static long getSubSecond(Date from, Date to) {
        // Division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1. A 'to' earlier
        // than 'from' gives a negative count.
        return (to.getTime() - from.getTime()) / 1000L;
    }

    /**
     * 今天零点
     */
    public static Date getNowDateZero() {
        // Only the four time fields are zeroed, in the default time zone, so the date stays
        // today's.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 日期前后若干天（负数为之前）
     */
    public static Date getBeforeOrAfterDate(Date date, int days) {
        return addDay(date, days);
    }

    /**
     * 按格式转为字符串
     */
    public static String date2String(Date date, String pattern) {
        // A null date gives an empty string. A new formatter per call keeps SimpleDateFormat,
        // which is not thread-safe, out of shared use. Locale.ROOT keeps the output independent of
        // the server locale.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    /**
     * 转为只含日期的字符串，如 2024-01-31
     */
    public static String date2OnlyString(Date date) {
        return date2String(date, DATE_PATTERN);
    }

    /**
     * 转为短日期字符串，如 01-31
     */
    public static String date2ShortStr(Date date) {
        return date2String(date, SHORT_PATTERN);
    }
}
