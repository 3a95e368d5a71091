/*
 * Stand-in for the platform class kd.hr.hbp.common.util.HRArrayUtils, written from this project's callers.
 */
package kd.hr.hbp.common.util;

/** Null-safe array checks. */
public class HRArrayUtils {

    /** Whether the array is null or has no element. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** Whether the array has at least one element. */
    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
