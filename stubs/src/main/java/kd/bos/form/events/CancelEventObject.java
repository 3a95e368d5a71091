/*
 * Stand-in for the platform class kd.bos.form.events.CancelEventObject, written from this project's callers.
 */
package kd.bos.form.events;

import java.util.EventObject;

/** An event a plug-in may cancel (stand-in base of the cancellable events). */
public class CancelEventObject extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public CancelEventObject(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
