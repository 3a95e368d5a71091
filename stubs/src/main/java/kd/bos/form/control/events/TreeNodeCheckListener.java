/*
 * Stand-in for the platform class kd.bos.form.control.events.TreeNodeCheckListener, written from this project's callers.
 */
package kd.bos.form.control.events;

/** Told of a TreeNodeCheckEvent. */
public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent evt);
}
