/*
 * Turns a flat list of TreeNode objects, linked by parentid, into a hierarchy and shows it in a
 * TreeView. The root is also stored as JSON in the page cache under the view's key, so getCache
 * can rebuild the same tree on a later request without querying again.
 */
package kd.imc.bdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 树控件工具
 */
public class TreeUtils {

    /**
     * 按 parentid 把节点连成树：只有一个顶层节点时以它为根，否则挂在“全部”节点（0）下；
     * 根节点放入树控件，并以控件标识缓存在页面缓存
     */
    public static void build(TreeView treeView, List<TreeNode> nodes, IPageCache pageCache, boolean expandAll) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        // Every node is indexed first so that a parent may come after its child in the list; if
        // two nodes share an id, the later one wins.
        nodes.forEach(node -> byId.put(node.getId(), node));
        TreeNode all = new TreeNode("", "0", "全部");
        for (TreeNode node : nodes) {
            // A node whose parent id is missing from the list, null included, is put under the
            // "全部" node with id "0".
            TreeNode parent = byId.get(node.getParentid());
            (parent == null ? all : parent).addChild(node);
            if (expandAll) {
                node.setIsOpened(true);
            }
        }
        // For example, nodes a (no parent) and b (parent a) leave "全部" with the single child a, so
        // a becomes the root; two top-level nodes keep "全部" as the root.
        TreeNode root = all.getChildren() != null && all.getChildren().size() == 1 ? all.getChildren().get(0) : all;
        treeView.addNode(root);
        pageCache.put(treeView.getKey(), JSON.toJSONString(root));
    }

    /**
     * 页面缓存中的树根节点
     */
    public static TreeNode getCache(IPageCache pageCache, String treeKey) {
        return JSON.parseObject(pageCache.get(treeKey), TreeNode.class);
    }
}
