/*
 * Stand-in for the platform class kd.bos.form.events.HyperLinkClickEvent, written from this project's callers.
 */
package kd.bos.form.events;

import java.util.EventObject;

/** A hyperlink field was clicked: the field and the row. */
public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
