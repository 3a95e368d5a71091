/*
 * Stand-in for the platform class kd.bos.schedule.form.event.ClickEventArgs, written from this project's callers.
 */
package kd.bos.schedule.form.event;

import java.util.EventObject;

/** A click on a task in the background-task list; the handler may ask to clear the task from it. */
public class ClickEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean clearTask;

    /** @param source the id of the clicked task */
    public ClickEventArgs(Object source) {
        super(source);
    }

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
