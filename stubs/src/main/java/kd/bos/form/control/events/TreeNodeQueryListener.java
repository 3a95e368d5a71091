/*
 * Stand-in for the platform class kd.bos.form.control.events.TreeNodeQueryListener, written from this project's callers.
 */
package kd.bos.form.control.events;

/** Told of a TreeNodeEvent. */
public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
