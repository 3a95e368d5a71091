/*
 * Stand-in for the platform class kd.bos.servicehelper.MetadataServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** Runtime metadata of entities. */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String number) {
        return EntityMetadataCache.getDataEntityType(number);
    }
}
