/*
 * Stand-in for the platform class kd.bos.dataentity.utils.StringUtils, written from this project's callers.
 */
package kd.bos.dataentity.utils;

/** Null-safe string helpers. */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }

    public static String join(Object[] values, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(values[i]);
        }
        return text.toString();
    }

    public static String upperCase(String s, java.util.Locale locale) {
        return s == null ? null : s.toUpperCase(locale);
    }
}
