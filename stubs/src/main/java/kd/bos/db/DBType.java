/*
 * Stand-in for the platform class kd.bos.db.DBType, written from this project's callers.
 */
package kd.bos.db;

/** The kinds of database the platform runs on; the numbers are the stand-in's own. */
public enum DBType {
    SQLServer(1),
    Oracle(2),
    MySQL(3),
    PostgreSQL(4),
    GaussDB(5);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
