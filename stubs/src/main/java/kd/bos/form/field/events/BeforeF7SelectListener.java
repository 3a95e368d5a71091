/*
 * Stand-in for the platform class kd.bos.form.field.events.BeforeF7SelectListener, written from this project's callers.
 */
package kd.bos.form.field.events;

/** Told before the list of a reference field opens. */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
