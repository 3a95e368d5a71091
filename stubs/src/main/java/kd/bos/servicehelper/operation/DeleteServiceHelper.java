/*
 * Stand-in for the platform class kd.bos.servicehelper.operation.DeleteServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

/** Deletes objects straight from the store (no operation, no validation). */
public class DeleteServiceHelper {

    public static int delete(String entityNumber, QFilter[] filters) {
        return DataStore.delete(entityNumber, filters);
    }
}
