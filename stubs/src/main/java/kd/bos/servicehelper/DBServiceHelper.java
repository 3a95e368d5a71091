/*
 * Stand-in for the platform class kd.bos.servicehelper.DBServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper;

import kd.bos.id.ID;

/** Id generation for tables. */
public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }

    public static String genStringId() {
        return ID.genStringId();
    }
}
