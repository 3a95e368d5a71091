/*
 * Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRowCollection, written from this project's callers.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The rows chosen in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] ids = new Object[size()];
        for (int i = 0; i < size(); i++) {
            ids[i] = get(i).getPrimaryKeyValue();
        }
        return ids;
    }
}
