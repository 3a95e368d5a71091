/*
 * Stand-in for the platform class kd.bos.metadata.form.ControlAp, written from this project's callers.
 */
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

/** A control of a form's design; T is the runtime control it builds. */
public abstract class ControlAp<T> extends AbstractElement {

    private static final long serialVersionUID = 1L;

    private String parentId;
    private int index;

    /** The id of the container the control sits in (null for the form's root). */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The control's position within its container. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
