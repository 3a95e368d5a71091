/*
 * Stand-in for the platform class kd.bos.form.control.events.ItemClickListener, written from this project's callers.
 */
package kd.bos.form.control.events;

/** Listens to toolbar item clicks. */
public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
