/*
 * Stand-in for the platform class kd.bos.entity.datamodel.events.PackageDataEvent, written from this project's callers.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** A list row is being shown: the row, and the columns that show no link in it. */
public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private final List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
