/*
 * Stand-in for the platform class kd.bos.form.events.BeforeQueryOfExportEvent, written from this project's callers.
 */
package kd.bos.form.events;

import java.util.EventObject;

/** The rows of an export are about to be queried: the fields to query. */
public class BeforeQueryOfExportEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String selectFields;

    public BeforeQueryOfExportEvent(Object source, String selectFields) {
        super(source);
        this.selectFields = selectFields;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
