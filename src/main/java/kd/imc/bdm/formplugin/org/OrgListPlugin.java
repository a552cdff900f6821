/*
 * Drives a tree-plus-list view of organisations: a tree node picks a subtree, and the list shows
 * the orgs in it that the current user may see. The toolbar opens import, tree-edit and
 * batch-update dialogs, exports the listed orgs into an Excel template, and allocates or withdraws
 * one org's enterprise record to other orgs through a picker dialog. State is shared through the
 * page cache. Tree init, refresh and node clicks write "current_node", which the list filter
 * reads; opening the picker writes "orgid", which the save in auth reads. Each dialog's action id
 * routes its result back through closedCallBack.
 */
package kd.imc.bdm.formplugin.org;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.imc.bdm.common.constant.ConfirmationEnum;
import kd.imc.bdm.common.constant.EnterpriseConstant;
import kd.imc.bdm.common.constant.EnterpriseQualificationEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 组织列表
 */
public class OrgListPlugin extends AbstractTreeListPlugin {
    private static final Log LOGGER = LogFactory.getLog(OrgListPlugin.class);

    /**
     * Action id for the import dialog; closedCallBack rebuilds the tree only when that dialog
     * returns data.
     */
    private static final String ACTIONID_CLOSE_IMP = "closeimport";

    private static final String CLOSE_ORG_TREE_EDIT = "closeOrgTreeEdit";

    private static final String BILL_LIST = "billlistap";

    /**
     * Page-cache key for the selected tree node id, kept as a string; initFilter parses it as a
     * long, so only numeric ids may be stored.
     */
    private static final String CURRENT_NODE = "current_node";

    /**
     * Parent value that addEnterpriseClick treats as no parent, so it skips the parent lookup.
     */
    private static final String PARENT_ORG_ID_NOT_FOUND = "-1";

    private static final String KEY_BIND_ENTERPRISE_INFO = "bdm_bind_enterprise_info";

    /**
     * Used both as the form id of the batch-update dialog and as its close-callback action id.
     */
    public static final String BDM_ORG_IMPORT_UPDATE = "bdm_org_import_update";

    /**
     * Serves as the page size when loading orgs for export and as the SXSSF row window, the count
     * of rows kept in memory before older ones are flushed to temporary files.
     */
    private static final int PAGE_SIZE = 1000;

    /**
     * 模板文件目录
     */
    private static final String TEMPLATE_DIR = "templates";

    /**
     * JSON模板文件名
     */
    private static final String TEMPLATE_JSON_NAME = "orgImport.json";

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Import, tree edit, batch update and export each check their permission item before
        // acting. The allocate and deallocate buttons check later, inside allocateOrgs, against
        // the single selected org.
        switch (key) {
            case "btn_refresh":
                refreshTree();
                break;
            case "import":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_IMPORT_ORG);
                ViewUtil.openDialog(this, null, "bdm_org_import", ACTIONID_CLOSE_IMP);
                break;
            case "edittree":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_IMPORT_ORG);
                ViewUtil.openDialog(this, null, "bdm_orgtree_edit", CLOSE_ORG_TREE_EDIT);
                break;
            case "batchimport":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_ORG_BATCH_IMPORT);
                ViewUtil.openDialog(this, null, BDM_ORG_IMPORT_UPDATE, BDM_ORG_IMPORT_UPDATE);
                break;
            case "export":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_ORG_EXPORT);
                export();
                break;
            case "allocateorg":
                // 0 selects allocation and 1 withdrawal; the same code later reaches auth through
                // the close callback.
                allocateOrgs(0);
                break;
            case "deallocateorg":
                allocateOrgs(1);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the tree and resets the current node to the new root. It then clears the list
     * selection before refreshing, so rows picked under the old tree are not carried over and the
     * list is refiltered from the root.
     */
    private void refreshTree() {
        // getTreeFilter is read again on every rebuild, so the salerTaxNo and tree filter
        // parameters still apply after a refresh.
        OrgHelper.createOrgTree(getTreeListView(), getTreeFilter());
        setCurrentNode();
        BillList billList = this.getView().getControl(BILL_LIST);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Falls back to the login org id when the tree has no root, so the page cache always holds a
     * parseable node id for initFilter.
     */
    private void setCurrentNode() {
        TreeNode root = getTreeListView().getTreeModel().getRoot();
        getPageCache().put(CURRENT_NODE, root == null ? String.valueOf(RequestContext.get().getOrgId()) : root.getId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Each branch handles one dialog. Unless a branch returns early, the list is refreshed at
        // the end whatever the action id.
        String actionId = event.getActionId();
        if (ACTIONID_CLOSE_IMP.equals(actionId)) {
            if (event.getReturnData() != null) {
                refreshTree();
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("引入成功", "OrgListPlugin_0", "imc-bdm-formplugin"));
            }
        } else if (CLOSE_ORG_TREE_EDIT.equals(actionId)) {
            if ("refresh".equals(event.getReturnData())) {
                getView().showSuccessNotification(ResManager.loadKDString("移动编辑成功", "OrgListPlugin_1", "imc-bdm-formplugin"));
            } else if ("not_change".equals(event.getReturnData())){
                getView().showSuccessNotification(ResManager.loadKDString("组织没有变更", "OrgListPlugin_2", "imc-bdm-formplugin"));
            }
            // The tree is rebuilt after the tree-edit dialog closes whatever it returned,
            // including when nothing changed or no data came back.
            refreshTree();
        } else if (BDM_ORG_IMPORT_UPDATE.equals(actionId)) {
            if ("refresh".equals(event.getReturnData())) {
                getView().showSuccessNotification(ResManager.loadKDString("数据更新成功", "OrgListPlugin_3", "imc-bdm-formplugin"));
            }
            refreshTree();
        } else if ("allocateOrgs".equals(actionId)) {
            // A null return means the picker closed without a selection; returning here also skips
            // the list refresh at the end.
            if (null == event.getReturnData()) {
                return;
            }
            Object[] primaryKeyValues = ((ListSelectedRowCollection) event.getReturnData()).getPrimaryKeyValues();
            auth(0, primaryKeyValues);
        } else if ("deallocateOrgs".equals(actionId)) {
            if (null == event.getReturnData()) {
                return;
            }
            Object[] primaryKeyValues = ((ListSelectedRowCollection) event.getReturnData()).getPrimaryKeyValues();
            auth(1, primaryKeyValues);
        }
        BillList billList = this.getView().getControl(BILL_LIST);
        billList.refresh();
    }

    public void setFilter(SetFilterEvent e) {
        // The permission and subtree filter from initFilter is added to the list's existing
        // filters, so every list load follows the current tree node.
        QFilter filter = initFilter();
        e.getQFilters().add(filter);
    }

    /**
     * 创建过滤条件
     *
     * @return
     */
    private QFilter initFilter() {
        // 需要过滤的当前节点ID
        long orgId = RequestContext.get().getOrgId();
        // A node id in the page cache overrides the login org; it is empty only before the tree
        // has been built.
        String nodeID = getPageCache().get(CURRENT_NODE);
        if (!StringUtils.isEmpty(nodeID)) {
            orgId = Long.parseLong(nodeID);
        }
        QFilter filter = null;
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(curUserId);
        // Users with permission on all orgs get either no restriction or the node's subtree. Other
        // users get their permitted orgs, narrowed to the subtree when a node is set.
        if (userHasPermOrgs.hasAllOrgPerm()) {
            // Node -1 yields the always-true condition 1 = 1, so the list shows every org.
            if (orgId == -1) {
                filter = new QFilter("1", "=", 1);
            } else {
                filter = new QFilter("id", "in", OrgHelper.getChildrenOrgIds(orgId, true));
            }
        } else {
            //用户有权限的组织集合
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            // Keeps only permitted orgs that also lie in the node's subtree; permitted {10, 20,
            // 30} and subtree {20, 30, 40} leave {20, 30}.
            if (orgId != -1) {
                hasPermOrgs.retainAll(OrgHelper.getChildrenOrgIds(orgId, true));
            }
            filter = OrgHelper.getIdFilter(hasPermOrgs);
        }
        return filter;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the platform's default link handling so that the page chosen below opens
        // instead.
        args.setCancel(true);

        // 处理业务
        BillList billList = this.getView().getControl(BILL_LIST);
        // The focused row's primary key is used to reload the full bdm_org record, whose epinfo
        // decides which page opens.
        Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // 企业主体信息页面
        DynamicObject orgDynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_org");
        //判断是否绑定企业信息
        if (orgDynamicObject.get("epinfo") == null) {
            // 关联企业主体信息
            addEnterpriseClick(orgDynamicObject);
        } else {
            // Orgs already bound to an enterprise open the edit page, keyed by the org's primary
            // key.
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("orgId", primaryKeyValue);
            ViewUtil.openMainNewTabPage(this, null, customParams, "bdm_org_edit", "bdm_org_edit");
        }
    }

    private void addEnterpriseClick(DynamicObject org) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("number", org.getString("number"));
        customParams.put("name", org.getString("name"));
        Object parentId = org.get("parent");
        String parentNumber = null;
        String parentName = null;
        // The parent is looked up only when the parent value is non-blank and not the not-found
        // marker. A parent that no longer exists leaves its number and name null in the
        // parameters.
        if (StringUtils.isNotBlank(parentId) && !PARENT_ORG_ID_NOT_FOUND.equals(parentId)) {
            DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle(
                "bdm_org", "number,name", new QFilter("id", "=", Long.parseLong(String.valueOf(parentId))).toArray());
            if (null != parentOrg) {
                parentNumber = parentOrg.getString("number");
                parentName = parentOrg.getString("name");
            }
        }

        // The binding page receives the org's key, number, name and view type, plus its parent's
        // number and name or nulls.
        customParams.put("orgId", org.getPkValue());
        customParams.put("parentNumber", parentNumber);
        customParams.put("parentName", parentName);
        customParams.put("viewtype", org.getString("viewtype"));
        ViewUtil.openMainNewTabPage(this, null, customParams, KEY_BIND_ENTERPRISE_INFO, KEY_BIND_ENTERPRISE_INFO);
    }

    /**
     * 初始化树工具栏
     *
     * @param e
     */
    public void initTreeToolbar(EventObject e) {
        // 隐藏树节点的编辑选项
        getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel", "searchap");
        // The include-lower-levels checkbox is hidden here and again in afterBindData.
        getView().setVisible(Boolean.FALSE, new String[] {"iscontainlower"});
    }

    /**
     * 初始化树
     *
     * @param e
     */
    public void initializeTree(EventObject e) {
        // 查询该表下所有树节点
        List<QFilter> treeFilter = getTreeFilter();
        // The filters limit which nodes are built; setCurrentNode then records the root so the
        // first list load filters from it.
        OrgHelper.createOrgTree(getTreeListView(), treeFilter);
        setCurrentNode();
    }

    private List<QFilter> getTreeFilter() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Gathers two optional filter sources; when both are absent the list stays empty and the
        // whole tree is built.
        ArrayList<QFilter> qFilters = Lists.newArrayList();
        //组织列表处，不能查询“eporginfo”和“epinfo”，所以根据查看关联企业信息的url的携带的参数为salerTaxNo进行过滤信息
        Object salerTaxNo = formShowParameter.getCustomParam("salerTaxNo");
        // A salerTaxNo parameter keeps only orgs whose bound enterprise has that number.
        if (StringUtils.isNotBlank(salerTaxNo)){
            QFilter qFilter = new QFilter("epinfo.number", "=", salerTaxNo);
            qFilters.add(qFilter);
        }
        //组织列表批量关联只进行企业关联的数据
        TreeFilterParameter treeFilterParameter = ((ListShowParameter) formShowParameter).getTreeFilterParameter();
        // The show parameter is cast to ListShowParameter, so this page must be opened as a list;
        // any tree filters it carries are added unchanged.
        if (CollectionUtils.isNotEmpty(treeFilterParameter.getQFilters())){
            qFilters.addAll(treeFilterParameter.getQFilters());
        }
        return qFilters;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        // Stores the clicked node id so the next list load, through setFilter and initFilter,
        // shows that node's subtree.
        getPageCache().put(CURRENT_NODE, treenodeevent.getNodeId().toString());
    }

    /**
     * The tree-edit button is shown only to super users or admin users and hidden for everyone
     * else.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 企业主体信息树、可在列表父节点新增子节点的，不使用系统跟新方法
        getView().setVisible(Boolean.FALSE, "iscontainlower", "flexpanel_treebtn");

        // 根据不同的显示条件,隐藏相关内容
        // 获取当前用户Id
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        //如果是管理员，可以修改 组织树
        getView().setVisible((PermissionServiceHelper.isSuperUser(curUserId) || PermissionServiceHelper.isAdminUser(curUserId)), "edittree");
    }

    /**
     * 分配/取消分配企业
     * @param authType 0分配；1取消分配
     */
    private void allocateOrgs(int authType) {
        // Prepares a multi-select bdm_org list in an 1100 by 600 inline tree-list selector; the
        // caption, callback key and permission item below depend on authType.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bdm_org", true);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        inlineStyleCss.setWidth("1100");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        lsp.setFormId("bos_templatetreelistf7");
        // 创建关闭回调
        String title;
        String closeCallBackKey;
        ImcPermItemEnum imcPermItemEnum;
        if (0 == authType) {
            title = ResManager.loadKDString("分配企业信息", "OrgListPlugin_10",
                    "imc-bdm-formplugin");
            closeCallBackKey = "allocateOrgs";
            imcPermItemEnum = ImcPermItemEnum.BDM_ALLOCATE_ORG;
        } else {
            title = ResManager.loadKDString("取消分配企业信息", "OrgListPlugin_11",
                    "imc-bdm-formplugin");
            closeCallBackKey = "deallocateOrgs";
            imcPermItemEnum = ImcPermItemEnum.BDM_DEALLOCATE_ORG;
        }
        lsp.setCaption(title);
        // 获取表单所在视图
        IListView pageView = (IListView) this.getView();
        //选择行
        Object[] primaryKeyValues = pageView.getSelectedRows().getPrimaryKeyValues();
        // With no row selected the button does nothing and shows no message.
        if (primaryKeyValues.length == 0) {
            return;
        }
        // More than one row is refused, because the operation needs a single source org.
        if (primaryKeyValues.length != 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("仅允许选择1条数据进行分配", "OrgListPlugin_4",
                            "imc-bdm-formplugin"));
            return;
        }
        String mainOrgId = primaryKeyValues[0].toString();
        // 判断当前用户是否具备分配企业信息权限
        PermissionHelper.checkPermission("bdm", "bdm_org", Long.parseLong(mainOrgId), imcPermItemEnum);

        // treeOrgIds limits the picker's tree and listOrgIds its pickable rows; the helper methods
        // below fill both sets.
        Set<Long> treeOrgIds = new HashSet<>(16);
        Set<Long> listOrgIds = new HashSet<>(16);
        DynamicObject orgObj = QueryServiceHelper.queryOne("bdm_org", String.join(",", "parent", "epinfo", "enterprisemainorg")
                        , new QFilter("id", "=", Long.parseLong(mainOrgId)).toArray());
        // Only a row whose enterprisemainorg is "1" may serve as the source org.
        if (!"1".equals(orgObj.getString("enterprisemainorg"))) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择”是否企业主体组织“为”是“的数据，再点击进行操作。", "OrgListPlugin_5",
                            "imc-bdm-formplugin"));
            return;
        }
        if (0 == authType) {
            // An unbound org reads its epinfo as 0, so allocation is refused until the source has
            // an enterprise record to hand out.
            if (0L == orgObj.getLong("epinfo")) {
                getView().showTipNotification(
                        ResManager.loadKDString("当前组织未维护企业名称、税号等信息，不允许操作。", "OrgListPlugin_12",
                                "imc-bdm-formplugin"));
                return;
            }
            // Both helpers also store mainOrgId under "orgid", which auth reads when the picker
            // closes.
            getAllocateOrgs(orgObj, treeOrgIds, listOrgIds, mainOrgId);
        } else {
            getDeallocateOrgs(orgObj, treeOrgIds, listOrgIds, mainOrgId);
        }

        // The source org is removed from the pickable rows so it cannot be chosen as its own
        // target, though it may still appear in the tree.
        listOrgIds.remove(Long.parseLong(mainOrgId));
        lsp.setTreeFilterParameter(new TreeFilterParameter(new QFilter("id", "in", treeOrgIds)));
        List<QFilter> childQFilters = new ArrayList<>(1);
        childQFilters.add(new QFilter("id", "in", listOrgIds));
        // The list filter uses the collected id set, minus the source; an empty set leaves nothing
        // to pick.
        lsp.setListFilterParameter(new ListFilterParameter(childQFilters, "id"));
        // This key routes the picker's result to the matching branch of closedCallBack, which then
        // calls auth.
        CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackKey);
        lsp.setCloseCallBack(closeCallBack);

        // 打开列表页面
        this.getView().showForm(lsp);
    }

    /**
     * 获取编辑的mainOrgId对应的企业信息，给相关组织进行分配。
     * @param authType 0分配；1取消分配
     * @param checkOrgIds  分配组织id
     */
    private void auth(int authType, Object[] checkOrgIds) {
        // The "orgid" entry is written by getAllocateOrgs and getDeallocateOrgs when the dialog
        // opens. Long.parseLong needs it to be present.
        String editMainOrgId = getPageCache().get("orgid");
        // 查询bdm_org找到bdm_enterprise_baseinfo并返回
        DynamicObject enterpriseDynamicObject = TaxUtils.getEnterpriseDynamicObjectByOrg(Long.parseLong(editMainOrgId));
        // A null or empty selection only shows an error; nothing is loaded or saved.
        if (null != checkOrgIds && checkOrgIds.length > 0) {
            QFilter qFilter = new QFilter("id", "in", checkOrgIds);
            DynamicObject[] checkOrgDynamicList = BusinessDataServiceHelper.load("bdm_org"
                    , "id,number,name,parent,longnumber,enterprisemainorg,defaultdev,devlist_tag,epinfo,defaultterminal", qFilter.toArray());
            for (DynamicObject checkOrgDynamicObject: checkOrgDynamicList) {
                // Allocation points each selected org at the source org's enterprise record, found
                // through the cached "orgid".
                if (authType == 0) {
                    //授权，反授权不需要
                    checkOrgDynamicObject.set("epinfo", enterpriseDynamicObject);
                } else {
                    //判断受限组织是否有绑定设备，有则不可解除此组织信息
                    if (!StringUtils.isEmpty(checkOrgDynamicObject.getString("devlist_tag"))) {

                        // devlist_tag holds comma-separated equipment ids, parsed to longs for the
                        // equipment lookup.
                        long[] equipmentIds = Arrays.stream(checkOrgDynamicObject.getString("devlist_tag").split(","))
                                .filter(s ->null == s || !s.isEmpty())

                                .mapToLong(Long::parseLong)
                                .toArray();
                        QFilter equipmentFilter = new QFilter("id", "in", equipmentIds);
                        DynamicObject[] equipments = BusinessDataServiceHelper.load("bdm_tax_equipment"
                                , "equipmentno", equipmentFilter.toArray());
                        // If any listed equipment record exists, an error names it and this org,
                        // and the method returns before the save. Then no org in the selection is
                        // changed, including ones already cleared in memory earlier in the loop.
                        if (null != equipments && equipments.length > 0) {
                            // Each number is wrapped in quotes and followed by a separator; the
                            // substring then drops the last separator, so the list ends right
                            // after the final closing quote.
                            StringBuilder equipmentNoStr = new StringBuilder();
                            Arrays.stream(equipments).forEach(equipment ->
                                    equipmentNoStr.append("“").append(equipment.getString("equipmentno")).append("”、"));
                            getView().showErrorNotification(
                                    ResManager.loadKDString("存在设备%1$s被分配给组织%2$s。请到设备配置菜单点击分配组织权限后对组织撤销授权。"
                                            , "OrgListPlugin_9",
                                            "imc-bdm-formplugin",
                                            equipmentNoStr.substring(0, equipmentNoStr.length() - 1), checkOrgDynamicObject.getString("name")));
                            return;
                        }
                    }
                    //不分配，取消组织
                    unAuth(checkOrgDynamicObject);
                }
            }
            // All selected orgs are saved in one call, after the loop has updated every one.
            ImcSaveServiceHelper.save(checkOrgDynamicList);
            // Hands "success" back to whatever opened this view, then shows the matching notice.
            getView().returnDataToParent("success");
            if (0 == authType) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("分配企业信息成功", "OrgListPlugin_6",
                                "imc-bdm-formplugin"));
            } else {
                getView().showSuccessNotification(
                        ResManager.loadKDString("取消分配企业信息成功", "OrgListPlugin_7",
                                "imc-bdm-formplugin"));
            }
        } else {
            getView().showErrorNotification(
                    ResManager.loadKDString("请至少选中一个企业进行操作。", "OrgListPlugin_8",
                            "imc-bdm-formplugin"));
        }
    }

    private void unAuth(DynamicObject checkOrgDynamicObject) {
        // 不分配，取消组织
        checkOrgDynamicObject.set("epinfo", null);
    }

    private void getAllocateOrgs(DynamicObject orgObj, Set<Long> treeOrgIds, Set<Long> listOrgIds, String mainOrgId) {
        // 分配
        // 该pageCache用于分配/取消分配的保存数据回传
        getPageCache().put("orgid", mainOrgId);
        // The source org's own subtree is offered only when the helper returns more than one id.
        List<Long> childOrgIds = OrgHelper.getChildrenOrgIdsNotBindEnterpriseAndEpinfo(Long.parseLong(mainOrgId), true, false);
        if (childOrgIds.size() > 1) {
            treeOrgIds.addAll(childOrgIds);
            listOrgIds.addAll(childOrgIds);
        }
        // Siblings under the same parent that have no enterprise bound (epinfo 0); the subtree of
        // each is offered in both the tree and the list.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org", "id"
                , new QFilter("parent", "=", String.valueOf(orgObj.getLong("parent")))
                        .and(new QFilter("epinfo", "=", 0L)).toArray());
        // Siblings under the same parent already bound to the source's enterprise, which includes
        // the source itself.
        DynamicObjectCollection sameEpinfoOrgs = QueryServiceHelper.query("bdm_org", "id"
                , new QFilter("parent", "=", String.valueOf(orgObj.getLong("parent")))
                        .and(new QFilter("epinfo", "=", orgObj.getLong("epinfo"))).toArray());
        for (DynamicObject org: orgs) {
            List<Long> sameNodeChildOrgIds = OrgHelper.getChildrenOrgIdsNotBindEnterpriseAndEpinfo(org.getLong("id"), true, false);
            treeOrgIds.addAll(sameNodeChildOrgIds);
            listOrgIds.addAll(sameNodeChildOrgIds);
        }
        // 同父及同epinfo下不存在非主体组织
        for (DynamicObject org: sameEpinfoOrgs) {
            List<Long> sameNodeChildOrgIds = OrgHelper.getChildrenOrgIdsNotBindEnterpriseAndEpinfo(org.getLong("id"), true, false);
            // Such a sibling's subtree is offered only when it holds more than one id. The sibling
            // itself is then taken out of the list, so only its descendants can be picked, though
            // it stays in the tree.
            if (sameNodeChildOrgIds.size() > 1) {
                treeOrgIds.addAll(sameNodeChildOrgIds);
                // 弹出rul列表中过略掉同级节点
                listOrgIds.addAll(sameNodeChildOrgIds);
                listOrgIds.remove(org.getLong("id"));
            }
        }
    }

    private void getDeallocateOrgs(DynamicObject orgObj, Set<Long> treeOrgIds,
                                   Set<Long> listOrgIds, String mainOrgId) {
        // 反分配
        getPageCache().put("orgid", mainOrgId);
        // Withdrawal offers every org bound to the source's enterprise record whose
        // enterprisemainorg is "0", leaving out main orgs.
        DynamicObjectCollection authOrgs = QueryServiceHelper.query("bdm_org", "id"
                ,new QFilter("epinfo", "=", orgObj.getLong("epinfo"))
                        .and(new QFilter("enterprisemainorg", "=", "0")).toArray());
        treeOrgIds.addAll(authOrgs.stream().map(authOrg -> authOrg.getLong("id")).collect(Collectors.toList()));
        // Tree and list receive the same ids, since no hierarchy rule narrows the withdrawal
        // targets.
        listOrgIds.addAll(treeOrgIds);
    }

    private void export() {
        // 获取组织的树表视图控件
        BillList billList = this.getView().getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids;
        //没有选中则全部导出
        if (selectedRows == null || selectedRows.isEmpty()) {
            // With nothing selected, the export takes every org that the list's current filter
            // admits, so it follows the selected tree node and the user's org permissions.
            QFilter filter = initFilter();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bdm_org", "id,number"
                    , new QFilter[] {filter}, "number asc");
            ids = Arrays.stream(dynamicObjects)
                    .map(DataEntityBase::getPkValue)
                    .toArray();
        } else {
            //选中则尝试从selectedRows拿数据
            ids = selectedRows.getPrimaryKeyValues();
        }
        String fileName = DownLoadCenterHelper.generateFileName(ResManager.loadKDString("企业信息导出","OrgListPlugin_13", "imc-bdm-formplugin"), ".xlsx");
        // 生成 Excel 文件对象
        SXSSFWorkbook wb = exportByIds(ids);
        // flushFileIO writes the workbook, offers it as a download and then releases it.
        flushFileIO(wb, fileName);
    }

    public SXSSFWorkbook exportByIds(Object[] ids) {
        // An empty id array is logged and yields null instead of a workbook.
        if (ids == null || ids.length == 0) {
            LOGGER.error("选择的企业信息ids为空。");
            return null;
        }
        LOGGER.info("应导出企业信息数量:" + ids.length);
        // Turns the ids into Longs through their text form: [101, 202] becomes "101, 202", which
        // splits into "101" and " 202", and each part is trimmed before parsing.
        String idArray = Arrays.toString(ids).replace("[", "")
                .replace("]", "");
        String[] split = idArray.split(",");

        QFilter qFilter = new QFilter("id", "in", Stream.of(split).map(String::trim).map(Long::valueOf).toArray());
        // 导出
        // 获取Excel模板中的字段列表
        Set<String> seen = new HashSet<>();
        // Fields from orgImport.json are deduplicated by field code, keeping the first occurrence;
        // each kept field's position is its column index in the sheet.
        List<FileField> fields = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME).stream()
                .filter(f -> seen.add(f.getFieldCode()))
                .collect(Collectors.toList());

        // 加载模板文件
        String templatePath = ExcelHelper.getCustomTemplate(TEMPLATE_DIR, "企业信息导入模板.xlsx");
        // Without a custom template, the bundled one under the templates directory is used.
        if (!StringUtils.isNotBlank(templatePath)) {
            templatePath = TEMPLATE_DIR +"/"+"企业信息导入模板.xlsx";
        }

        XSSFWorkbook wb;
        // The path is loaded as a classpath resource; a missing resource and a read error both end
        // in a RuntimeException with the same message.
        try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(templatePath)) {
            if (is == null) {
                throw new RuntimeException(ResManager.loadKDString("Excel模板加载失败。", "OrgListPlugin_14", "imc-bdm-formplugin"));
            }
            wb = new XSSFWorkbook(is);
        } catch (IOException e) {
            LOGGER.error(e);
            throw new RuntimeException(ResManager.loadKDString("Excel模板加载失败。", "OrgListPlugin_14", "imc-bdm-formplugin"), e);
        }

        // 生成 Excel 文件对象
        SXSSFWorkbook workbook = new SXSSFWorkbook(wb, PAGE_SIZE);
        SXSSFSheet sheet = workbook.getSheetAt(0);

        // One text-formatted style is shared by every written cell, so Excel treats all exported
        // values as text.
        XSSFCellStyle excelTextStyle = wb.createCellStyle();
        XSSFDataFormat dataFormat = wb.createDataFormat();
        // 设置单元格格式为文本
        excelTextStyle.setDataFormat(dataFormat.getFormat("text"));
        // 前两行为模板表头
        int index = 2;
        DynamicObject[] objects = null;
        // Loads the matching orgs in pages of `PAGE_SIZE` rows, ordered by number so the pages don't
        // overlap. Page `i` runs from 0 to ids.length / PAGE_SIZE inclusive. For 2500 ids that is pages
        // 0, 1 and 2. For exactly 2000 ids it also reaches page 2, which comes back empty and is
        // skipped by the `continue` below.
        for (int i = 0; i <= ids.length / PAGE_SIZE; i++) {
            objects = BusinessDataServiceHelper.load("bdm_org",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_org")
                    , qFilter.toArray(), "number asc", i, PAGE_SIZE);
            if (null == objects || objects.length == 0) {
                continue;
            }

            // 批量获取税务托管信息表信息
            Set<String> taxNoSet = new HashSet<>();
            // Tax numbers and enterprise ids from this page are gathered so the related records
            // load in two queries per page rather than one per row.
            Set<Object> epinfoIdSet = new HashSet<>();
            for (DynamicObject object : objects) {
                if (object != null) {
                    String taxNo = object.getString("epinfo.number");
                    if (taxNo != null && !taxNo.isEmpty()) {
                        taxNoSet.add(taxNo);
                    }
                    DynamicObject epinfo = object.getDynamicObject("epinfo");
                    if (epinfo != null) {
                        Object id = epinfo.getPkValue();
                        if (id != null) {
                            epinfoIdSet.add(id);
                        }
                    }
                }
            }

            // 构建 taxno -> List<DynamicObject> 映射
            Map<String, List<DynamicObject>> orgHeaderInfoMap = new HashMap<>();
            // Invoice settings are grouped by tax number; one tax number can have several, and
            // each becomes its own spreadsheet row.
            if (!taxNoSet.isEmpty()) {
                DynamicObject[] orgHeaderInfos = BusinessDataServiceHelper.load(
                        "sim_invoice_setting",
                        String.join(",", "taxno", "invoiceaddr", "openuserbank"),
                        new QFilter[]{new QFilter("taxno", "in", taxNoSet)}
                );
                for (DynamicObject orgHeaderInfo : orgHeaderInfos) {
                    String taxNo = orgHeaderInfo.getString("taxno");
                    if (taxNo != null) {
                        orgHeaderInfoMap.computeIfAbsent(taxNo, k -> new ArrayList<>()).add(orgHeaderInfo);
                    }
                }
            }

            // 批量获取企业信息
            Map<Object, List<DynamicObject>> epinfoMap = new HashMap<>();
            // Enterprise info rows are grouped by enterprise id; only the first of each group is
            // used below.
            if (!epinfoIdSet.isEmpty()) {
                DynamicObject[] epinfoMapObjects = BusinessDataServiceHelper.load(
                        "bdm_enterprise_info",
                        String.join(",", "epinfo", "tobaccoexpirestarttime",
                                "tobaccoexpireendtime", "tobaccomark"),
                        new QFilter[]{new QFilter("epinfo", "in", epinfoIdSet)}
                );
                for (DynamicObject epinfoMapObject : epinfoMapObjects) {
                    // Each info row is keyed by the id of the enterprise it references, matching
                    // the ids collected above.
                    Object epinfoId = epinfoMapObject.getDynamicObject("epinfo").getPkValue();
                    epinfoMap.computeIfAbsent(epinfoId, k -> new ArrayList<>()).add(epinfoMapObject);
                }
            }

            // 逐条处理数据
            for (DynamicObject o : objects) {
                // The empty lists are the defaults for an org with no bound enterprise. A map miss
                // yields null, which the checks below treat as empty.
                List<DynamicObject> orgHeaderInfos = Collections.emptyList();
                List<DynamicObject> epinfos = Collections.emptyList();
                if (null != o.getString("epinfo.number")) {
                    orgHeaderInfos = orgHeaderInfoMap.get(o.getString("epinfo.number"));
                }
                if (null != o.getDynamicObject("epinfo")) {
                    epinfos = epinfoMap.get(o.getDynamicObject("epinfo").getPkValue());
                }
                // One row per invoice setting, or a single row when there is none. An org with
                // three settings gets three rows that repeat the org and enterprise columns but
                // differ in address and bank.
                int rowCount;
                // 根据数据构建行数
                if (null != orgHeaderInfos && !orgHeaderInfos.isEmpty()) {
                    rowCount = orgHeaderInfos.size();
                } else {
                    rowCount = 1;
                }
                DynamicObject epinfo;
                // Missing records are replaced by new blank objects, so formatOrgStr reads empty
                // values instead of dereferencing null.
                if (null != epinfos && !epinfos.isEmpty()) {
                    epinfo = epinfos.get(0);
                } else {
                    epinfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
                }
                DynamicObject baseepinfo = o.getDynamicObject("epinfo");
                if (null == baseepinfo) {
                    baseepinfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
                }

                for (int num = 0; num < rowCount; num++) {
                    Row row = sheet.createRow(index);
                    DynamicObject header;
                    if (null != orgHeaderInfos && !orgHeaderInfos.isEmpty()) {
                        header = orgHeaderInfos.get(num);
                    } else {
                        header = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
                    }
                    // 逐列预处理数据并写入Excel文件
                    for (int titleIndex = 0; titleIndex < fields.size(); titleIndex++) {
                        Cell xsf = row.createCell(titleIndex);
                        xsf.setCellStyle(excelTextStyle);
                        // 格式化数据
                        formatOrgStr(o, baseepinfo, header, epinfo, fields.get(titleIndex).getFieldCode(), xsf);
                    }
                    // index starts at 2, below the header rows, so the log reports index - 2; five
                    // orgs with one row each end at 7 and log 5.
                    index++; // 每写入一行，行索引递增一次
                }
            }

        }
        LOGGER.info("工作簿构建完成，共写入 " + (index - 2) + " 行数据");
        return workbook;
    }

    private void formatOrgStr(DynamicObject orgObject, DynamicObject baseepinfo, DynamicObject orgHeaderInfo,DynamicObject epinfo,String title, Cell xsf) {
        // An unknown field code matches no case and leaves the cell empty.
        String result = "";

        switch (title) {
            case "number":
            case "name":
            case "defaultdev":
            case "epinfo.name":
            case "epinfo.number":
                // These codes are read straight from the org as property paths, including the
                // bound enterprise's name and number.
                result = orgObject.getString(title);
                break;
            // Address and bank come from the invoice setting that this spreadsheet row stands for,
            // so they can differ between an org's rows.
            case "epinfo.addr":
                result = orgHeaderInfo.getString("invoiceaddr");
                break;
            case "epinfo.openuserbank":
                result = orgHeaderInfo.getString("openuserbank");
                break;
            case "specifications":
                // The column is filled from the tobaccomark code; a code with no matching
                // qualification shows the NORMAL name.
                title = "tobaccomark";
                if (Objects.nonNull(EnterpriseQualificationEnum.getByCode(epinfo.getString(title)))) {
                    result = EnterpriseQualificationEnum.getByCode(epinfo.getString(title)).getName();
                } else {
                    result = EnterpriseQualificationEnum.NORMAL.getName();
                }
                break;
            case "tobaccoexpirestarttime":
            case "tobaccoexpireendtime":
                // Only the text before the first space is kept, so a value holding a date and a
                // time keeps just the date.
                result = kd.bos.util.StringUtils.isNotNull(epinfo.getString(title))
                        ? epinfo.getString(title).split(" ")[0]:"";
                break;
            case "isvoucher":
                // Coded fields on the enterprise base record show their enum label; a code with no
                // match leaves the cell empty.
                if (Objects.nonNull(ConfirmationEnum.getByValue(baseepinfo.getString(title)))) {
                    result = ConfirmationEnum.getByValue(baseepinfo.getString(title)).getDesc();
                }
                break;
            case "authtype":
            case "invoice_collect_channel":
            case "invoice_recorded_channel":
                if (Objects.nonNull(EnterpriseConstant.AuthTypeEnum.getByCode(baseepinfo.getString(title)))) {
                    result = EnterpriseConstant.AuthTypeEnum.getByCode(baseepinfo.getString(title)).getName();
                }
                break;
            case "check_type":
                if (Objects.nonNull(EnterpriseConstant.CheckTypeEnum.getByCode(baseepinfo.getString(title)))) {
                    result = EnterpriseConstant.CheckTypeEnum.getByCode(baseepinfo.getString(title)).getName();
                }
                break;
            case "issuechannel":
                if (Objects.nonNull(EnterpriseConstant.IssueChannelEnum.getByCode(baseepinfo.getString(title)))) {
                    result = EnterpriseConstant.IssueChannelEnum.getByCode(baseepinfo.getString(title)).getName();
                }
                break;
            case "enterpriserole":
                if (Objects.nonNull(EnterpriseConstant.EnterpriseRoleEnum.getByCode(baseepinfo.getString(title)))) {
                    result = EnterpriseConstant.EnterpriseRoleEnum.getByCode(baseepinfo.getString(title)).getName();
                }
                break;
            case "accesstaxno":
                result = baseepinfo.getString("accessepinfo.number");
                break;
            case "leqiid":
            case "leqisecret":
            case "publicperson":
                result = baseepinfo.getString(title);
                break;
            case "company_property":
                String code = baseepinfo.getString(title);
                // The code is parsed as an int before the lookup, so a non-numeric code throws
                // NumberFormatException.
                if (null != code && StringUtils.isNotBlank(code)
                        && Objects.nonNull(EnterPriseBaseInfoConstant.CompanyProperty.getPropertyNameMethod(Integer.parseInt(baseepinfo.getString(title))))) {
                    result = EnterPriseBaseInfoConstant.CompanyProperty.getPropertyNameMethod(Integer.parseInt(baseepinfo.getString(title)));
                }
                break;
            case "country_area":
            case "tax_city":
                // Reference fields show the referenced record's name.
                result = baseepinfo.getString(title + ".name");
                break;
        }

        // Null values become empty strings, so every cell receives a string value.
        if (result == null) {
            result = "";
        }

        xsf.setCellValue(result);
    }

    /**
     * 刷新文件流
     * @param wb 工作簿
     * @param fileName 名字
     */
    private void flushFileIO(SXSSFWorkbook wb, String fileName) {
        // Writes the workbook to memory, stores it in the temp-file cache under fileName, checks
        // the export permission on that URL and opens the URL for download.
        ByteArrayInputStream bais = null;
        try {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                // 写入并获取流的形式
                wb.write(byteArrayOutputStream);
                bais = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                // The returned URL is checked against the export permission before it is opened.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bais, 7200);
                //权限校验
                PermissionHelper.checkTempFilePermission(url,"bdm", "bdm_org", ImcPermItemEnum.BDM_ORG_EXPORT.getPermId());
                // 打开url下载文件
                this.getView().openUrl(url);
            }
        } catch (Exception e) {
            // Any exception from writing, caching or the permission check is logged and shown as
            // an error notice instead of being propagated.
            LOGGER.error("导出企业信息失败失败", e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出企业信息失败", "OrgListPlugin_15", "imc-bdm-formplugin"));
        } finally {
            // The workbook is closed, and its temporary sheet files disposed, on both paths.
            if (wb != null) {
                try {
                    // dispose deletes the temporary files SXSSF used for flushed rows, and close
                    // then releases the workbook.
                    wb.dispose();
                    wb.close();
                } catch (IOException e) {
                    LOGGER.error("导出企业信息 IO close 失败", e);
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                    LOGGER.error("关闭文件流失败");
                }
            }
        }
    }

}
