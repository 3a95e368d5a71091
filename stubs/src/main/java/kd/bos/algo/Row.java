/*
 * Stand-in for the platform class kd.bos.algo.Row, written from this project's callers.
 */
package kd.bos.algo;

/** One row of a {@link DataSet}, read by field name. */
public interface Row {

    Long getLong(String field);
}
