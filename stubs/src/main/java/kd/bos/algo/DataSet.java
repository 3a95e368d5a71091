/*
 * Stand-in for the platform class kd.bos.algo.DataSet, written from this project's callers.
 */
package kd.bos.algo;

import java.util.Iterator;

/** The rows of a query, read once in order; close it when done. */
public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
