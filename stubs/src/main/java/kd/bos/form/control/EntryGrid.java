/*
 * Stand-in for the platform class kd.bos.form.control.EntryGrid, written from this project's callers.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

/** The grid of an entry: selected rows and hyperlink clicks. */
public class EntryGrid extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<FieldEdit> fieldEdits = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    /** The listeners a hyperlink click goes to (stand-in accessor for the host). */
    public List<HyperLinkClickListener> hyperLinkListeners() {
        return hyperLinkListeners;
    }

    /** Forgets the listeners (stand-in: the host, before a new request's plug-ins register theirs). */
    @Override
    public void clearListeners() {
        super.clearListeners();
        hyperLinkListeners.clear();
    }

    /** The editors of the entry's fields, in the order of the entry's metadata (made when first asked). */
    public List<FieldEdit> getFieldEdits() {
        if (fieldEdits.isEmpty() && view != null && view.getModel() != null
            && view.getModel().getProperty(getKey()) instanceof kd.bos.entity.property.EntryProp) {
            kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) view.getModel().getProperty(getKey());
            for (kd.bos.dataentity.metadata.IDataEntityProperty field : entry.getDynamicCollectionItemPropertyType().getProperties()) {
                Control editor = "id".equals(field.getName()) || "seq".equals(field.getName()) ? null : view.getControl(field.getName());
                if (editor instanceof FieldEdit) {
                    fieldEdits.add((FieldEdit) editor);
                }
            }
        }
        return fieldEdits;
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    /** Selects one row; a negative row clears the selection. */
    public void selectRows(int row) {
        getEntryState().setSelectedRows(row < 0 ? new int[0] : new int[] {row});
    }

    /** Selects these rows (stand-in: the shell's select). */
    public void selectRows(int[] rows) {
        getEntryState().setSelectedRows(rows);
    }

    @Override
    public String state() {
        return getSelectRows().length == 0 ? "" : "selected " + java.util.Arrays.toString(getSelectRows());
    }
}
