/*
 * Stand-in for the platform class kd.bos.form.field.FieldEdit, written from this project's callers.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The editor of a field: caption, must-input flag, per-row enable. */
public class FieldEdit extends Control {

    private boolean mustInput;
    private Object caption;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setCaption(Object caption) {
        this.caption = caption;
    }

    public Object getCaption() {
        return caption;
    }

    /** Enables or locks the field in one row of its entry. */
    public void setEnable(String key, boolean enable, int row) {
        if (view != null) {
            view.setEnable(enable, row, getKey());
        }
    }

    @Override
    public String state() {
        return mustInput ? "must" : "";
    }
}
