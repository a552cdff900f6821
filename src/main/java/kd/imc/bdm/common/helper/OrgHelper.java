/*
 * Builds the organization tree from bdm_org, walks down the parent chain, and works out what the
 * current user may see. The tree loads every matching row in one query ordered by longnumber, then
 * links the nodes through an id map. The two descendant lookups instead query parent by parent:
 * one recursively per child, the other level by level. The permission methods start from
 * PermissionServiceHelper's org result for the current user and map those orgs to their bound
 * enterprise's tax numbers or epinfo ids.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织（bdm_org）树与下级组织
 */
public class OrgHelper {

    /**
     * Id of the "全部" node that holds several top-level organizations.
     */
    private static final String ROOT_ID = "-1";

    /**
     * 按过滤条件构建组织树：只有一个顶层组织时以它为根，多个时挂在“全部”节点（-1）下，没有组织时无根
     */
    public static void createOrgTree(ITreeListView treeListView, List<QFilter> filters) {
        // Ordering by longnumber keeps the LinkedHashMap, and so the children of each node, in
        // long-number order.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org", "id,name,parent",
                filters.toArray(new QFilter[0]), "longnumber");
        List<TreeNode> tops = new ArrayList<>();
        java.util.Map<String, TreeNode> nodes = new java.util.LinkedHashMap<>();
        for (DynamicObject org : orgs) {
            // Every node is registered before any linking, so a child finds its parent whatever
            // the row order.
            nodes.put(org.getString("id"), new TreeNode(org.getString("parent"), org.getString("id"), org.getString("name")));
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            // A parent outside the filtered result counts as top level. For example, filtering to
            // orgs 5 and 7, where 7's parent is 5, gives one top (5), and 5 becomes the root.
            if (parent == null) {
                tops.add(node);
            } else {
                parent.addChild(node);
            }
        }
        TreeNode root = null;
        if (tops.size() == 1) {
            root = tops.get(0);
        } else if (tops.size() > 1) {
            root = new TreeNode("", ROOT_ID, "全部");
            for (TreeNode top : tops) {
                root.addChild(top);
            }
        }
        // With no rows the root is set to null, leaving an empty tree.
        treeListView.getTreeModel().setRoot(root);
        treeListView.refreshTreeView();
    }

    public static QFilter getIdFilter(List<Long> orgIds) {
        return new QFilter("id", "in", orgIds);
    }

    /**
     * 组织及其下未绑定企业信息的下级组织（遇到已绑定企业的组织不再向下）
     */
    public static Collection<Long> getChildrenOrgIdsNotBindEnterprise(long orgId, boolean includeSelf) {
        return getChildrenOrgIdsNotBindEnterpriseAndEpinfo(orgId, includeSelf, false);
    }

    /**
     * 组织及其下非企业主体、未关联企业信息的下级组织；includeBindOrg 为 true 时已关联的也返回
     */
    public static List<Long> getChildrenOrgIdsNotBindEnterpriseAndEpinfo(long orgId, boolean includeSelf, boolean includeBindOrg) {
        return children(orgId, includeSelf, includeBindOrg);
    }

    /**
     * Depth-first: each child that passes the filter is added together with its own descendants,
     * because the recursive call always includes itself. When includeBindOrg is false, a child
     * bound to an enterprise (epinfo non-zero) or marked enterprisemainorg 1 is dropped along with
     * everything beneath it. The starting org itself is never filtered.
     */
    private static List<Long> children(long orgId, boolean includeSelf, boolean includeBindOrg) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        QFilter filter = new QFilter("parent", "=", orgId);
        if (!includeBindOrg) {
            // The two binding conditions are added only when bound orgs are to be excluded.
            filter.and(new QFilter("epinfo", "=", 0L)).and(new QFilter("enterprisemainorg", "!=", "1"));
        }
        for (DynamicObject child : QueryServiceHelper.query("bdm_org", "id", filter.toArray())) {
            ids.addAll(children(child.getLong("id"), true, includeBindOrg));
        }
        return ids;
    }

    /**
     * 组织的全部下级组织（按 parent 逐级查找）
     *
     * @param orgId       组织
     * @param includeSelf 是否包含组织本身
     */
    public static List<Long> getChildrenOrgIds(Long orgId, boolean includeSelf) {
        List<Long> orgIds = new ArrayList<>();
        if (includeSelf) {
            orgIds.add(orgId);
        }
        // Breadth-first: each pass queries all children of the previous level with one "in" filter
        // and stops when a level comes back empty. For example, 1 → {2,3} → {4} → {} gives
        // [2,3,4], with 1 first if includeSelf is true. Binding is not filtered here, so every
        // descendant is returned.
        List<Long> parents = Collections.singletonList(orgId);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bdm_org", "id", new QFilter("parent", "in", parents).toArray())) {
                children.add(org.getLong("id"));
            }
            orgIds.addAll(children);
            parents = children;
        }
        return orgIds;
    }

    /**
     * 当前用户有权限的组织所绑定企业的纳税人识别号
     */
    public static Set<String> getUserHasPermTaxNo() {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        // With all-org permission no id filter is built, so no id restriction is applied.
        QFilter filter = permOrgs.hasAllOrgPerm() ? null : new QFilter("id", "in", permOrgs.getHasPermOrgs());
        Set<String> taxNos = new HashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bdm_org", "epinfo.number", filter == null ? null : filter.toArray())) {
            String taxNo = org.getString("epinfo.number");
            // Orgs without a bound enterprise give a null or empty number and are skipped; the set
            // collapses orgs that share one enterprise.
            if (taxNo != null && !taxNo.isEmpty()) {
                taxNos.add(taxNo);
            }
        }
        return taxNos;
    }

    /**
     * 打开前校验：当前登录组织未引入发票云（bdm_org 中没有）时取消打开并提示
     */
    public static void checkOrgIsImport(PreOpenFormEventArgs e) {
        long orgId = RequestContext.get().getOrgId();
        // Only the current login org is checked, not its parents.
        if (!QueryServiceHelper.exists("bdm_org", new QFilter("id", "=", orgId).toArray())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前组织未引入发票云，请先在组织管理中引入。", "OrgHelper_0", "imc-bdm-common"));
        }
    }

    /**
     * 当前用户有权限的企业：有全部组织权限时不限，否则为有权限的组织所绑定的企业信息（epinfo）
     */
    public static HasPermOrgResultImpl getUserHasPermEpInfo() {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        List<Long> epIds = new ArrayList<>();
        // With all-org permission the list stays empty and the result's flag carries the meaning.
        if (!permOrgs.hasAllOrgPerm()) {
            for (DynamicObject org : QueryServiceHelper.query("bdm_org", "epinfo", new QFilter("id", "in", permOrgs.getHasPermOrgs()).toArray())) {
                // 0 means no enterprise is bound. Duplicates are kept when several orgs share an
                // enterprise.
                if (org.getLong("epinfo") != 0L) {
                    epIds.add(org.getLong("epinfo"));
                }
            }
        }
        return new HasPermOrgResultImpl(permOrgs.hasAllOrgPerm(), epIds);
    }
}
