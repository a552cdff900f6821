// Stand-in for the host platform's API (kd.bos): the tree of a tree list.
package kd.bos.entity.tree;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);
}
