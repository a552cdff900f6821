/*
 * Shows a checkable organization tree for one device and writes that device's authorization onto
 * the checked organizations. afterCreateNewData copies the device id, device number, terminal
 * number and editing organization id from the show parameters into the page cache. loadTree then
 * builds the tree and pre-checks organizations whose devlist_tag already lists the device. Every
 * tree check refreshes the right-hand bill list and rewrites the cached checked-id list. The auth
 * and unauth toolbar buttons read that cached list, update and save the organizations, refresh the
 * device's relations and rebuild the tree.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.TreeUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 组织授权插件
 */
public class OrgBindEquipmentTreePlugin extends AbstractFormPlugin implements TreeNodeCheckListener {

    private final static String VIEW_TREE = "treeviewap";

    private final static String VIEW_BILL_LIST = "billlistap";

    /**
     * The same key names serve as custom-parameter keys and page-cache keys, so afterCreateNewData
     * copies values straight across.
     */
    private final static String EQUIPMENT_ID = "equipmentid";

    private final static String DEV_NO = "devNo";

    private final static String TERMINAL_NO = "terminalNo";

    private final static String ORG_ID = "orgId";
    /**
     * Page-cache key for a JSON array of the checked organization ids;
     * refreshRightBillListViewByClickTreeNode writes it and auth reads it.
     */
    private final static String PAGE_CACHE_CHECK_ORG_IDS = "checkOrgIds";

    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = this.getView().getControl(VIEW_TREE);
        // Makes treeNodeCheck fire for every checkbox change in the tree.
        treeView.addTreeNodeCheckListener(this);
        // 注册工具栏点击事件
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object equipmentId = customParams.get(EQUIPMENT_ID);
        Object editOrgId = customParams.get(ORG_ID);
        String devNo = (String) customParams.get(DEV_NO);
        String terminalNo = (String) customParams.get(TERMINAL_NO);
        // Both ids are required: String.valueOf stores a missing value as the text "null", which
        // Long.parseLong in loadTree and auth rejects.
        getPageCache().put(EQUIPMENT_ID, String.valueOf(equipmentId));
        getPageCache().put(DEV_NO, devNo);
        getPageCache().put(TERMINAL_NO, terminalNo);
        //点击授权时，将当前机构id存到缓存中
        getPageCache().put(ORG_ID, String.valueOf(editOrgId));

        // A null childrenOrgIds makes loadTree pre-check organizations by their devlist_tag
        // instead of by a given id list.
        loadTree(String.valueOf(equipmentId), String.valueOf(editOrgId), null);

    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // auth(0) grants the device and auth(1) revokes it; other toolbar keys do nothing.
        if ("auth".equals(itemKey)) {
            auth(0);
        } else if ("unauth".equals(itemKey)) {
            auth(1);
        }
    }

    /**
     * Applies a grant (0) or revoke (1) of the cached device to every checked organization except
     * the editing one, saves them all at once, then rebuilds the tree. It relies on the cache
     * entries from afterCreateNewData and on the checked list stored by
     * refreshRightBillListViewByClickTreeNode.
     */
    private void auth(int authType) {

        String devNo = getPageCache().get(DEV_NO);
        String equipmentId = getPageCache().get(EQUIPMENT_ID);
        String terminalNo = getPageCache().get(TERMINAL_NO);
        //获取组织ID
        String editMainOrgId = getPageCache().get(ORG_ID);
        //计算纳税人ID
        DynamicObject enterpriseDynamicObject = TaxUtils.getEnterpriseDynamicObjectByOrg(Long.parseLong(editMainOrgId));

        //下面是处理要授权的组织
        String cacheCheckOrgIds = getPageCache().get(PAGE_CACHE_CHECK_ORG_IDS);
        JSONArray jsonArray = JSONObject.parseArray(cacheCheckOrgIds);
        List<Long> checkOrgLongIds = new ArrayList<>();
        if (!jsonArray.isEmpty()) {
            // The type of the first element decides how the whole array is converted: text
            // elements are parsed one by one, numbers go through toJavaList.
            if (jsonArray.get(0) instanceof String) {
                for (Object o : jsonArray) {
                    checkOrgLongIds.add(Long.parseLong((String) o));
                }
            } else {
                checkOrgLongIds = jsonArray.toJavaList(Long.class);
            }
            //把当前机构去掉
            checkOrgLongIds.remove(Long.parseLong(editMainOrgId));
            //根据成员组织查询成员组织集合
            QFilter qFilter = new QFilter("id", "in", checkOrgLongIds);
            // Full entities are loaded, not query rows, because they are changed and saved back.
            DynamicObject[] checkOrgDynamicList = BusinessDataServiceHelper.load("bdm_org",
                    "id,number,name,parent,longnumber,enterprisemainorg," +
                            "defaultdev,devlist_tag,epinfo,defaultterminal", qFilter.toArray());
            for (DynamicObject checkOrgDynamicObject : checkOrgDynamicList) {
                //devlist_tag为成员组织的授权设备列表
                String devList = checkOrgDynamicObject.getString("devlist_tag");
                if (authType == 0) {
                    //授权确定
                    if (StringUtils.isEmpty(devList)) {
                        //成员组织的设备编号为空，则赋值
                        checkOrgDynamicObject.set("devlist_tag", equipmentId);
                        //成员组织的默认设备编号为空，则赋值
                        checkOrgDynamicObject.set("defaultdev", devNo);
                        //成员组织的默认终端编号为空，则赋值
                        checkOrgDynamicObject.set("defaultterminal", terminalNo);
                    } else {
                        //成员组织的设备编号不为空，则判断是否包含当前设备编号，包含则下一个，不包含则拼接成员组织设备列表
                        if (!Arrays.asList(devList.split(",")).contains(equipmentId)) {
                            // For example, "11,12" plus device 13 becomes "11,12,13", while
                            // "11,12" plus device 12 stays as it is.
                            checkOrgDynamicObject.set("devlist_tag", devList + "," + equipmentId);
                        }
                    }
                    //设置成员组织的纳税人
                    checkOrgDynamicObject.set("epinfo", enterpriseDynamicObject);

                } else {
                    unAuth(devNo, equipmentId, checkOrgDynamicObject, devList);
                }
            }
            // One save covers all organizations after the loop; the device's related organizations
            // are then refreshed asynchronously by device number.
            ImcSaveServiceHelper.save(checkOrgDynamicList);
            EquipmentHelper.asyncRefreshEuipmentRelateOrg(devNo);
            // Returns "success" to the parent form before the tree is rebuilt.
            this.getView().returnDataToParent("success");
            if (authType == 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("授权成功", "OrgBindEquipmentTreePlugin_0", "imc-bdm-formplugin", new Object[0]));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("撤销授权成功", "OrgBindEquipmentTreePlugin_1", "imc-bdm-formplugin", new Object[0]));
            }
            // Passes null so that the new check marks come from the saved devlist_tag values.
            loadTree(equipmentId, editMainOrgId, null);
        } else {
            // An empty cached list ("[]") ends here and nothing is saved.
            this.getView().showErrorNotification(ResManager.loadKDString("请至少选中一个组织进行授权。", "OrgBindEquipmentTreePlugin_2", "imc-bdm-formplugin", new Object[0]));
        }
    }

    /**
     * Removes equipmentId from the comma list in devlist_tag. For example, "11,13" minus 13 leaves
     * "11", while "13" minus 13 leaves nothing, so devlist_tag is blanked and epinfo cleared. An
     * empty devList means there is nothing to revoke.
     */
    private void unAuth(String devNo, String equipmentId, DynamicObject checkOrgDynamicObject, String devList) {
        if (StringUtils.isEmpty(devList)) {
            return;
        }
        List<String> devs = Arrays.stream(devList.split(","))
                .collect(Collectors.toList());
        // List.remove(Object) drops only the first matching entry.
        devs.remove(equipmentId);

        // defaultdev is compared with the device number, not the id, and is cleared even when the
        // id was not in the list.
        if (checkOrgDynamicObject.getString("defaultdev").equals(devNo)) {
            checkOrgDynamicObject.set("defaultdev", "");
        }
        //组织取消当前设备授权关系后，设备列表为空，则将组织的纳税人ID设置为空，设备列表设置为空
        if (devs.size() == 0) {
            checkOrgDynamicObject.set("epinfo", null);
            checkOrgDynamicObject.set("devlist_tag", "");
        } else {
            //组织取消当前设备授权关系后，设备列表不为空，则设置剩余设备列表
            checkOrgDynamicObject.set("devlist_tag", String.join(",", devs));
        }
    }

    /**
     * The candidate set is the editing organization's children that have no enterprise, plus the
     * unbound children of each unbound organization under the same parent, plus every organization
     * already bound to the editing organization's enterprise. A non-null childrenOrgIds pre-checks
     * exactly those ids. A null one pre-checks organizations whose devlist_tag contains
     * equipmentId. The call ends by refreshing the bill list, which also caches the checked ids.
     */
    private void loadTree(String equipmentId, String editOrgId, List<Long> childrenOrgIds) {

        TreeView treeView = this.getView().getControl(VIEW_TREE);
        // 2 << 3 gives an initial capacity of 16; the set removes ids that more than one query
        // returns.
        Set<Long> orgIds = new HashSet<>(2 << 3);
        DynamicObject orgObj = QueryServiceHelper.queryOne("bdm_org", String.join(",", "parent", "epinfo"),
                new QFilter("id", "=", Long.parseLong(editOrgId)).toArray());
        //获取编辑组织下的未绑定的子组织
        orgIds.addAll(OrgHelper.getChildrenOrgIdsNotBindEnterprise(Long.parseLong(editOrgId), true));
        if (null != orgObj) {
            //获取父级下未绑定的组织
            DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org",
                    "id", new QFilter("parent", "=", String.valueOf(orgObj.getLong("parent"))).and("epinfo", "=", 0L).toArray());
            for (DynamicObject org : orgs) {
                orgIds.addAll(OrgHelper.getChildrenOrgIdsNotBindEnterprise(org.getLong("id"), true));
            }
            //获取已绑定同一纳税人的组织
            DynamicObjectCollection authOrgs = QueryServiceHelper.query("bdm_org",
                    "id", new QFilter("epinfo", "=", orgObj.getLong("epinfo")).toArray());
            orgIds.addAll(authOrgs.stream().map(authOrg -> authOrg.getLong("id")).collect(Collectors.toList()));
        }

        //根据成员组织查询成员组织集合
        QFilter qFilter = new QFilter("id", "in", orgIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org",
                "id,number,name,parent,longnumber,enterprisemainorg,devlist_tag", qFilter.toArray());

        List<TreeNode> nodeList = new ArrayList<>(collection.size());
        List<TreeNode> checkTreeNodeList = new ArrayList<>(collection.size());
        List<Long> checkOrgLongIds = new ArrayList<>(collection.size());
        // With no candidates the old nodes are not deleted, nothing is checked, and the bill list
        // is filtered on an empty id list.
        if (CollectionUtils.isNotEmpty(collection)) {

            treeView.deleteAllNodes();
            for (DynamicObject orgDynamicObject : collection) {
                // Other enterprise main organizations (enterprisemainorg "1") are skipped; only
                // the editing organization may appear as one.
                if ("1".equals(orgDynamicObject.getString("enterprisemainorg")) && Long.parseLong(editOrgId)!=orgDynamicObject.getLong("id")) {
                    continue;
                }
                String parentId = orgDynamicObject.getString("parent");
                String id = orgDynamicObject.getString("id");
                String name = orgDynamicObject.getString("name");

                TreeNode node = new TreeNode();
                node.setId(id);
                node.setText(name);
                node.setIsOpened(true);
                node.setCheckable(true);
                node.setParentid(parentId);

                if (childrenOrgIds != null) {
                    for (Long childrenOrgId : childrenOrgIds) {
                        // Comparing Long with long unboxes, so values are compared. The contains
                        // check keeps each id only once even if childrenOrgIds repeats it.
                        if (childrenOrgId == orgDynamicObject.getLong("id") && !checkOrgLongIds.contains(childrenOrgId)) {
                            checkTreeNodeList.add(node);
                            checkOrgLongIds.add(Long.parseLong(id));
                        }
                    }
                } else {
                    //如果设备列表中包含设备，同时编辑组织的ID不是当前列表的ID
                    if (orgDynamicObject.getString("devlist_tag") != null &&
                            Long.parseLong(editOrgId)!=orgDynamicObject.getLong("id") &&
                            Arrays.asList(orgDynamicObject.getString("devlist_tag").split(",")).contains(equipmentId)) {
                        checkTreeNodeList.add(node);
                        checkOrgLongIds.add(Long.parseLong(id));
                    }
                }

                // longnumber travels with each node; 1 << 2 gives an initial capacity of 4.
                Map<String, String> data = new HashMap<>(1 << 2);
                data.put("longnumber", orgDynamicObject.getString("longnumber"));
                node.setData(data);
                nodeList.add(node);
            }
             // Stores the built tree in the page cache as well, and treeNodeCheck reads it from
             // there through TreeUtils.getCache.
             TreeUtils.build(treeView, nodeList, this.getPageCache(), false);
        }
        // 选中部分节点
        treeView.checkNodes(checkTreeNodeList);
        //初始化构建时，将设备关联的租户信息联动到右侧表格中
        refreshRightBillListViewByClickTreeNode(checkOrgLongIds);
    }

    /**
     * 点击树 右侧单据列表联动刷新
     *
     * @param checkOrgLongIds 授权选中的上一次选中的组织授权
     */
    private void refreshRightBillListViewByClickTreeNode(List<Long> checkOrgLongIds) {
        BillList billList = this.getView().getControl(VIEW_BILL_LIST);
        billList.clearSelection();
        QFilter orgFilter = new QFilter("id", "in", checkOrgLongIds);
        orgFilter.and("enterprisemainorg", "=", "0");
        FilterParameter fp = new FilterParameter();
        fp.setFilter(orgFilter);
        fp.setOrderBy("longnumber");
        billList.setFilterParameter(fp);
        billList.refreshData();
        this.getPageCache().put(PAGE_CACHE_CHECK_ORG_IDS, JSON.toJSONString(checkOrgLongIds));
    }

    /**
     * tree的checkbox点击时，联动刷新右侧的单据列表
     *
     * @param treeNodeCheckEvent 子节点事件
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        TreeView treeView = this.getView().getControl(VIEW_TREE);
        TreeNode root = TreeUtils.getCache(this.getPageCache(), treeView.getKey());
        TreeNode currentNode = root.getTreeNode((String) treeNodeCheckEvent.getNodeId(), 20);

        boolean isContainsChild = (boolean) this.getView().getModel().getValue("iscontainschild");
        List<TreeNode> allNodes = new ArrayList<>(1 << 2);
        if (isContainsChild) {
            //获取当前节点的所有下级
            findAllNodes(currentNode, allNodes);
        } else {
            allNodes.add(currentNode);
        }

        List<String> removeNodes = allNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
        List<String> checkedNodeStringIds = treeView.getTreeState().getCheckedNodeIds();
        boolean isCheck = treeNodeCheckEvent.getChecked();
        if (!isCheck) {
            checkedNodeStringIds.removeAll(removeNodes);
            treeView.uncheckNodes(removeNodes);
        } else {
            treeView.checkNodes(allNodes);
            // addAll can add ids that were already checked; the "id in" filters used later ignore
            // such repeats.
            checkedNodeStringIds.addAll(removeNodes);
        }
        refreshRightBillListViewByClickTreeNode(checkedNodeStringIds.stream().map(Long::parseLong).collect(Collectors.toList()));

    }

    /**
     * Collects nodes depth-first in pre-order: the node itself first, then each child's whole
     * subtree.
     */
    private void findAllNodes(TreeNode node, List<TreeNode> allNodes) {
        allNodes.add(node);
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : node.getChildren()) {
                findAllNodes(child, allNodes);
            }
        }
    }
}
