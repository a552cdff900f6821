// Stand-in for the host platform's API (kd.bos): a list with a tree beside it. The runner fires
// initializeTree and initTreeToolbar when it opens, treeNodeClick on a "node" step.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }
}
