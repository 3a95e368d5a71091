/*
 * Stand-in for the platform class kd.bos.form.events.HyperLinkClickListener, written from this project's callers.
 */
package kd.bos.form.events;

/** Listens to hyperlink clicks in a grid. */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
