/*
 * Stand-in for the platform class kd.bos.openapi.base.util.LocalCacheUtil, written from this project's callers.
 */
package kd.bos.openapi.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The open-API service's local caches: named regions of in-process maps. */
public class LocalCacheUtil {

    /** The region that holds the API models, keyed by the API's url. */
    private static final String API_MODEL_REGION = "apiModel";

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    /** Empties a cache region. */
    public static void clear(String region) {
        REGIONS.remove(region);
    }

    /** Drops the cached model of the API of that url. */
    public static void removeApiModelCache(String url) {
        Map<String, Object> models = REGIONS.get(API_MODEL_REGION);
        if (models != null && url != null) {
            models.remove(url);
        }
    }
}
