/*
 * Stand-in for the platform class kd.bos.form.control.events.TreeNodeEvent, written from this project's callers.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tree node was clicked or expanded. */
public class TreeNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object parentNodeId;
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
