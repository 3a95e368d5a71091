/*
 * Stand-in for the platform class kd.bos.form.events.BeforeClosedEvent, written from this project's callers.
 */
package kd.bos.form.events;

/** A form is about to close; a plug-in may cancel it. */
public class BeforeClosedEvent extends CancelEventObject {

    private static final long serialVersionUID = 1L;

    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
