/*
 * Stand-in for the platform class kd.hr.hbp.common.util.HRStringUtils, written from this project's callers.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.List;

/** Null-safe string helpers. */
public class HRStringUtils {

    public static boolean equals(String a, Object b) {
        return a == null ? b == null : b != null && a.equals(b.toString());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String[] split(String s, String separator) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : s.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }
}
