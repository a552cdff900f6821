// Stand-in for the host platform's API (kd.bos): the tree part of a tree list.
package kd.bos.list;

import kd.bos.entity.tree.ITreeModel;

public interface ITreeListView {
    ITreeModel getTreeModel();

    void refreshTreeView();
}
