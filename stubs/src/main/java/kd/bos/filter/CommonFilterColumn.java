/*
 * Stand-in for the platform class kd.bos.filter.CommonFilterColumn, written from this project's callers.
 */
package kd.bos.filter;

/** A column of the common (quick) filter. */
public class CommonFilterColumn extends FilterColumn {

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
