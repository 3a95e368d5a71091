/*
 * Stand-in for the platform class kd.bos.form.control.events.ItemClickEvent, written from this project's callers.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A toolbar item was clicked. */
public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
