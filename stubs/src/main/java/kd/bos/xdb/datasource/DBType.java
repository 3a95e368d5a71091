/*
 * Stand-in for the platform class kd.bos.xdb.datasource.DBType, written from this project's callers.
 */
package kd.bos.xdb.datasource;

/** The kind of database behind a connection; the stand-in's own database is {@link #h2}. */
public enum DBType {
    oracle,
    h2
}
