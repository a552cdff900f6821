// Stand-in for the host platform's API (kd.bos): a tree control. It keeps its nodes and the ticked
// node ids (the client's state) and shows what changes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

public class TreeView extends Control {
    private final List<TreeNodeCheckListener> listeners = new ArrayList<>();
    private final List<String> checked = new ArrayList<>();
    private final TreeState state = new TreeState();

    public class TreeState {
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        listeners.add(listener);
    }

    /** The user ticks or unticks a node: the state follows, then the listeners hear of it. */
    public void fireCheck(String nodeId, boolean isChecked) {
        checked.remove(nodeId);
        if (isChecked) {
            checked.add(nodeId);
        }
        for (TreeNodeCheckListener l : new ArrayList<>(listeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, isChecked));
        }
    }

    /**
     * Only clears the ticked ids here and shows nothing, while the platform's tree removes all its
     * nodes from the client.
     */
    public void deleteAllNodes() {
        checked.clear();
    }

    public void addNode(TreeNode root) {
        show("tree " + root + ":");
    }

    public void checkNodes(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode n : nodes) {
            checked.remove(n.getId());
            checked.add(n.getId());
            ids.add(n.getId());
        }
        show("nodes checked " + ids + ":");
    }

    public void uncheckNodes(List<String> ids) {
        checked.removeAll(ids);
        show("nodes unchecked " + ids + ":");
    }

    public TreeState getTreeState() {
        return state;
    }
}
