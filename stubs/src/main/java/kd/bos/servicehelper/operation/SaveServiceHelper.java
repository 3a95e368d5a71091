/*
 * Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

/** Saves objects straight to the store (no operation, no validation). */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return DataStore.save(objects);
    }
}
