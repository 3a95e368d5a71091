/*
 * Stand-in for the platform class kd.bos.db.DB, written from this project's callers.
 */
package kd.bos.db;

import java.util.List;

import kd.bos.standin.Database;

/** Runs SQL on the database a route names; in the stand-in that is the one in-memory H2 database. */
public class DB {

    /** Runs a statement; true once it has run (a failure throws). */
    public static boolean execute(DBRoute route, String sql) {
        return Database.execute(sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return Database.execute(sql.getSql(), sql.getParams());
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return Database.query(sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return Database.query(sql.getSql(), sql.getParams(), handler);
    }

    /** The type of the database a route reaches: the stand-in's H2 database runs in SQL Server mode. */
    public static DBType getDBType(DBRoute route) {
        return DBType.SQLServer;
    }

    /** The primary-key column names of a table, empty when the table is unknown. */
    public static List<String> getPrimaryKeys(DBRoute route, String tableName) {
        return Database.primaryKeys(tableName);
    }
}
