/*
 * Stand-in for the platform class kd.bos.form.events.OnGetControlArgs, written from this project's callers.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/** A control is asked for by key; a plug-in may hand in its own control. */
public class OnGetControlArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
