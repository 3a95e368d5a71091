/*
 * Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRow, written from this project's callers.
 */
package kd.bos.entity.datamodel;

/** A row chosen in a list: the object's id. */
public class ListSelectedRow implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
