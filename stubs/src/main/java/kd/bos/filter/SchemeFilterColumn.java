/*
 * Stand-in for the platform class kd.bos.filter.SchemeFilterColumn, written from this project's callers.
 */
package kd.bos.filter;

/** A column of the scheme filter. */
public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
