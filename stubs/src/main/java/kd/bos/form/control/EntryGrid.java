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

    public List<FieldEdit> getFieldEdits() {
        return fieldEdits;
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void selectRows(int row) {
        getEntryState().setSelectedRows(new int[] {row});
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
