/*
 * Stand-in for the platform class kd.bos.form.events.BeforeDoOperationEventArgs, written from this project's callers.
 */
package kd.bos.form.events;

/** An operation is about to run; the source is the operation (a FormOperate). */
public class BeforeDoOperationEventArgs extends CancelEventObject {

    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
