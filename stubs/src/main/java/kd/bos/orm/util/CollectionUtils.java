/*
 * Stand-in for the platform class kd.bos.orm.util.CollectionUtils, written from this project's callers.
 */
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/** Null-safe emptiness of collections and maps. */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
