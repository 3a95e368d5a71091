/*
 * Stand-in for the platform class kd.bos.db.ResultSetHandler, written from this project's callers.
 */
package kd.bos.db;

import java.sql.ResultSet;

/** Turns the result set of a query into the caller's value. */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
