/*
 * Stand-in for the platform class kd.bos.list.BillList, written from this project's callers.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;

/** The grid of a list form: the rows shown, the focused and selected rows. */
public class BillList extends AbstractGrid {

    private String entityId;
    private List<DynamicObject> rows = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The rows the list shows (the host fills them on refresh). */
    public List<DynamicObject> rows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public Object getFocusRowPkId() {
        int focus = getEntryState().getFocusRow();
        return focus >= 0 && focus < rows.size() ? rows.get(focus).getPkValue() : null;
    }

    public int queryBillDataCount() {
        return rows.size();
    }

    public void refresh() {
        if (view != null) {
            view.updateView(getKey());
        }
    }

    /** The chosen rows as the platform hands them to plug-ins. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int row : getEntryState().getSelectedRows()) {
            if (row >= 0 && row < rows.size()) {
                selected.add(new ListSelectedRow(rows.get(row).getPkValue()));
            }
        }
        return selected;
    }
}
