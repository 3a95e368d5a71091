/*
 * Stand-in for the platform class kd.bos.entity.EntityMetadataCache, written from this project's callers.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.MetadataFiles;

/** Entity types by number, built once from the metadata files (see {@link kd.bos.standin.MetadataFiles}). */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = MetadataFiles.buildEntityType(number);
            TYPES.put(number, type);
        }
        return type;
    }

    public static void removeDataEntityTypeLocalCache(String number) {
        TYPES.remove(number);
    }
}
