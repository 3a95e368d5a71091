/*
 * Stand-in for the platform class kd.bos.orm.ORM, written from this project's callers.
 */
package kd.bos.orm;

import kd.bos.id.ID;

/** The object-relational mapper; the stand-in only hands out ids. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityNumber, int count) {
        return ID.genLongIds(count);
    }
}
