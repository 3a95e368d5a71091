/*
 * Stand-in for the platform class kd.bos.form.field.BasedataEdit, written from this project's callers.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

/** A reference field editor: choosing a value opens the referenced entity's list (F7). */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    /** The listeners told before the list opens (stand-in accessor for the host). */
    public List<BeforeF7SelectListener> beforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    /** Forgets the listeners (stand-in: the host, before a new request's plug-ins register theirs). */
    @Override
    public void clearListeners() {
        super.clearListeners();
        beforeF7SelectListeners.clear();
    }
}
