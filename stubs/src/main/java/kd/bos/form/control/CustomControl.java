/*
 * Stand-in for the platform class kd.bos.form.control.CustomControl, written from this project's callers.
 */
package kd.bos.form.control;

/** A control drawn by a client-side component of its own; the form sends it its data. */
public class CustomControl extends Control {

    private Object data;

    /** Sends the component its data (replacing what it had). */
    public void setData(Object data) {
        this.data = data;
    }

    /** The data sent last (stand-in accessor for the shell and tests). */
    public Object getData() {
        return data;
    }

    @Override
    public String state() {
        return data == null ? "" : String.valueOf(data);
    }
}
