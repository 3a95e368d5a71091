/*
 * Stand-in for the platform class kd.bos.form.control.events.AfterSearchClickListener, written from this project's callers.
 */
package kd.bos.form.control.events;

/** Told of a SearchClickEvent. */
public interface AfterSearchClickListener {

    void click(SearchClickEvent evt);
}
