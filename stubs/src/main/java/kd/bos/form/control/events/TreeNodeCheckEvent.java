/*
 * Stand-in for the platform class kd.bos.form.control.events.TreeNodeCheckEvent, written from this project's callers.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tree node was checked or unchecked. */
public class TreeNodeCheckEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object nodeId;
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
