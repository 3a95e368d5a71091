/*
 * Stand-in for the platform class kd.bos.form.events.AfterQueryOfExportEvent, written from this project's callers.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows of an export were queried. */
public class AfterQueryOfExportEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject[] queryValues;

    public AfterQueryOfExportEvent(Object source, DynamicObject[] queryValues) {
        super(source);
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }
}
