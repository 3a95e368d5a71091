/*
 * Stand-in for the platform class kd.bos.servicehelper.BusinessDataServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

/** Loads and creates business objects; the stand-in reads the one in-memory store. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        DynamicObject object = DataStore.get(entityNumber, pk);
        if (object == null) {
            throw new KDBizException("No data of \"" + entityNumber + "\" with id " + pk + ".");
        }
        return object;
    }

    /**
     * The selectProperties argument is ignored in this stub, so the whole stored object comes
     * back, whereas the platform loads the object with only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectProperties) {
        return loadSingle(pk, entityNumber);
    }

    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entityNumber, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber, String selectProperties) {
        return DataStore.get(entityNumber, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
        return loadSingle(entityNumber, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return DataStore.find(entityNumber, filters).toArray(new DynamicObject[0]);
    }
}
