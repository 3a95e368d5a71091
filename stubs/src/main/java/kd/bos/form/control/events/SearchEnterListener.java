/*
 * Stand-in for the platform class kd.bos.form.control.events.SearchEnterListener, written from this project's callers.
 */
package kd.bos.form.control.events;

/** Told of a SearchEnterEvent. */
public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
