// Stand-in for the host platform's API (kd.bos): listens to ticks in a tree.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent e);
}
