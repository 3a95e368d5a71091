/*
 * Stand-in for the platform class kd.bos.form.control.events.ClickListener, written from this project's callers.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Listens to clicks on buttons, labels and vectors. */
public interface ClickListener {

    default void click(EventObject evt) {
    }
}
