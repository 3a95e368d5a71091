/*
 * Stand-in for the platform class kd.bos.dataentity.utils.ArrayUtils, written from this project's callers.
 */
package kd.bos.dataentity.utils;

/** Null-safe array checks. */
public class ArrayUtils {

    /** Whether the array is null or has no element. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** Whether the array has an element. */
    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
