/*
 * Stand-in for the platform class kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs, written from this project's callers.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.bos.orm.query.QFilter;

/** The objects a reference field of an entry names are about to be looked up with these filters. */
public class BeforeQueryRefBdEventArgs {

    private final String entryKey;
    private final String fieldId;
    private QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String entryKey, String fieldId, QFilter[] filters) {
        this.entryKey = entryKey;
        this.fieldId = fieldId;
        this.filters = filters;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /** The key of the reference field. */
    public String getFieldId() {
        return fieldId;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
