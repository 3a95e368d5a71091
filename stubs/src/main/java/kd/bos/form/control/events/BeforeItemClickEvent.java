/*
 * Stand-in for the platform class kd.bos.form.control.events.BeforeItemClickEvent, written from this project's callers.
 */
package kd.bos.form.control.events;

/** A toolbar item is about to be clicked; a plug-in may cancel it. */
public class BeforeItemClickEvent extends ItemClickEvent {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(Boolean cancel) {
        this.cancel = cancel;
    }
}
