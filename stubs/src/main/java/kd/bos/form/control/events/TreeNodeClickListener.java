/*
 * Stand-in for the platform class kd.bos.form.control.events.TreeNodeClickListener, written from this project's callers.
 */
package kd.bos.form.control.events;

/** Told of a TreeNodeEvent. */
public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);
}
