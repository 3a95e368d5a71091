/*
 * Stand-in for the platform class kd.bos.util.CollectionUtils, written from this project's callers.
 */
package kd.bos.util;

import java.util.Collection;

/** Null-safe collection checks. */
public class CollectionUtils {

    /** Whether the collection is null or empty. */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Whether the collection has at least one element. */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
