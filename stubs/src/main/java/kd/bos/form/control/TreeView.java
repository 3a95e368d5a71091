/*
 * Stand-in for the platform class kd.bos.form.control.TreeView, written from this project's callers.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

/** A tree: nodes, the checked and focused nodes, and its listeners. */
public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    /** Adds a root node (no node, as an empty tree gives, adds nothing). */
    public void addNode(TreeNode node) {
        if (node != null) {
            nodes.add(node);
        }
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId().equals(node.getId())) {
                nodes.set(i, node);
                return;
            }
        }
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    /** The root nodes (stand-in accessor for the shell). */
    public List<TreeNode> nodes() {
        return nodes;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** Listeners of node clicks (stand-in accessor for the host). */
    public List<TreeNodeClickListener> clickListenerList() {
        return clickListeners;
    }

    /** Listeners of node checks (stand-in accessor for the host). */
    public List<TreeNodeCheckListener> checkListeners() {
        return checkListeners;
    }

    /** Forgets the listeners (stand-in: the host, before a new request's plug-ins register theirs). */
    @Override
    public void clearListeners() {
        super.clearListeners();
        clickListeners.clear();
        queryListeners.clear();
        checkListeners.clear();
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public void setMulti(boolean multi) {
    }

    public void setRootVisible(boolean rootVisible) {
    }

    @Override
    public String state() {
        StringBuilder text = new StringBuilder();
        for (TreeNode node : nodes) {
            append(text, node, 0);
        }
        if (!treeState.getCheckedNodeIds().isEmpty()) {
            text.append("\n      checked ").append(treeState.getCheckedNodeIds());
        }
        return text.toString();
    }

    private static void append(StringBuilder text, TreeNode node, int depth) {
        text.append("\n      ");
        for (int i = 0; i < depth; i++) {
            text.append("  ");
        }
        text.append(node.getText()).append(" [").append(node.getId()).append(']');
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                append(text, child, depth + 1);
            }
        }
    }

    /** The checked and focused nodes. */
    public static class TreeState {

        private final List<String> checkedNodeIds = new ArrayList<>();
        private String focusNodeId;

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }
    }
}
