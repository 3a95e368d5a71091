/*
 * Stand-in for the platform class kd.bos.form.control.events.FilterContainerInitListener, written from this project's callers.
 */
package kd.bos.form.control.events;

/** Told of a FilterContainerInitEvent. */
public interface FilterContainerInitListener {

    void filterContainerInit(FilterContainerInitEvent evt);
}
