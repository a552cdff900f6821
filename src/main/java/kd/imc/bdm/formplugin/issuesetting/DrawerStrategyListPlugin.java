/*
 * List plugin for drawer strategies. Each time the list opens, two data migrations run. First,
 * strategies with no item rows and a non-zero orgid get one item row whose useorg is orgid, plus a
 * new number. Then, unless the copyOrgsField config value exists, every item's use org is copied
 * into the orgs collection and the config flag is saved, so that step runs only once. setFilter
 * shows only strategies whose item use org is among the current org's child ids; toolbar,
 * hyperlink and close events open the detail form or refresh the list.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 策略列表界面
 *
 */
public class DrawerStrategyListPlugin extends AbstractListPlugin {

    /**
     * Detail form id used by the new and copy actions; billListHyperLinkClick opens the same form
     * id as a literal.
     */
    private String FORM_ID ="bdm_strategy_detail"; // 开票策略详情表单

    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "exit");
        //item为空的策略，以orgid补充使用组织
        addOrgItemsIfOrgItemsIsEmpty();
        // Runs after the item fill, so items added there are also copied into orgs.
        copyOrgsField();
    }

    private static void addOrgItemsIfOrgItemsIsEmpty() {
        // Loads every strategy with no filter, reading only item.useorg and orgid, to find
        // candidates.
        DynamicObject[] allStrategys = BusinessDataServiceHelper.load("bdm_drawer_strategy",
                "item.useorg,orgid", null);
        List<Object> pks = new ArrayList<>();
        for(DynamicObject strategy: allStrategys) {
            final DynamicObjectCollection collection = strategy.getDynamicObjectCollection("item");
            // Only strategies with no item rows and a non-zero orgid qualify, so once filled they
            // are skipped on later opens.
            if(collection.size() <= 0 && strategy.getLong("orgid") != 0) {
                pks.add(strategy.getPkValue());
            }
        }

        if(pks.isEmpty()) {
            return;
        }
        fillOrgItem(pks);
    }

    private static void fillOrgItem(List<Object> pks) {
        final DynamicObject[] dealObjs = BusinessDataServiceHelper.load("bdm_drawer_strategy",
                "item,item.useorg,orgid,number", new QFilter("id", "in", pks).toArray());
        List<DynamicObject> dealList = new ArrayList<>(pks.size());
        // Numbers come from the current time as yyyyMMddHHmmss digits and rise by 1 per record:
        // the first strategy gets "No" plus that value and the next gets the value plus 1.
        String format = DateUtils.format(new Date(), "yyyyMMddHHmmss");
        long num = Long.parseLong(format);
        for (DynamicObject value : dealObjs) {
            final DynamicObjectCollection items = value.getDynamicObjectCollection("item");
            value.set("number","No"+ num++);
            final DynamicObject row = items.addNew();
            // The new item row's useorg is set from orgid, which is what qualified the strategy in
            // addOrgItemsIfOrgItemsIsEmpty.
            row.set("useorg", value.getLong("orgid"));
            dealList.add(value);
        }
        if (dealList.size() > 0) {
            ImcSaveServiceHelper.save(dealList);
        }
    }

    private static void copyOrgsField() {
        // A stored config value guards the copy, so once the flag exists the migration never runs
        // again.
        boolean isCopyOrgsField = isCopyOrgsField();
        if(isCopyOrgsField) {
            return;
        }
        //将item中的使用组织复制到orgs，并记录已处理标记
        copyItemOrg2Orgs();
        // The flag is written only after copyItemOrg2Orgs returns; if that save throws, no flag is
        // stored and the copy is tried again on the next open.
        addLabel();
    }

    private static void addLabel() {
        // Creates the marker row that isCopyOrgsField later finds through ImcConfigUtil with
        // "copyOrgsField" as both arguments.
        final DynamicObject config = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        config.set("config_type", "copyOrgsField");
        config.set("config_key", "copyOrgsField");
        config.set("config_value", "copyOrgsField");
        ImcSaveServiceHelper.save(config);
    }

    private static void copyItemOrg2Orgs() {
        final DynamicObject[] strategys = BusinessDataServiceHelper.load("bdm_drawer_strategy",
                "item.useorg,orgid,orgs", null);
        List<DynamicObject> needSaveList = new ArrayList<>();
        for (DynamicObject strategy : strategys) {
            final DynamicObjectCollection items = strategy.getDynamicObjectCollection("item");
            final DynamicObjectCollection orgs = strategy.getDynamicObjectCollection("orgs");
            // Ids already in orgs are collected first so they are not added twice; adding each new
            // id to the set also removes repeats among items. For example, items with useorg 10,
            // 10, 20 and orgs {20} add only 10, once.
            Set<Long> basedataid = orgs.stream().map(o->DynamicObjectUtil.getDynamicObjectLongValue(o.get("fbasedataid"))).collect(Collectors.toSet());
            boolean isAddOrg = false;
            for (DynamicObject item : items) {
                long useOrgId = DynamicObjectUtil.getDynamicObjectLongValue(item.get("useorg"));
                if (!basedataid.contains(useOrgId)) {
                    final DynamicObject newOrg = orgs.addNew();
                    newOrg.set("fbasedataid", useOrgId);
                    basedataid.add(useOrgId);
                    isAddOrg = true;
                }
            }
            // Only strategies that actually gained an org are saved.
            if(isAddOrg) {
                needSaveList.add(strategy);
            }
        }
        if (needSaveList.size() > 0) {
            ImcSaveServiceHelper.save(needSaveList);
        }

    }

    private static boolean isCopyOrgsField() {
        return StringUtils.isNotBlank(ImcConfigUtil.getValue("copyOrgsField", "copyOrgsField"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //隔离当前组织下的数据
        List<Long> orgIds = OrgHelper.getChildrenOrgIds(RequestContext.get().getOrgId(), true);
        // A strategy is listed when any of its item rows has a useorg among the returned org ids.
        e.addCustomQFilter((new QFilter("item.useorg", "in", orgIds)));
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key){
            case "new":
                // 权限校验-新增策略
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_NEW);
                //打开添加策略界面
                ViewUtil.openMainNewTabPage(this, UUID.randomUUID(), null, FORM_ID, FORM_ID);
                break;
            case "delete":
                //删除策略
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_DELETE);
                break;
            case "edit":
                //修改已创建的策略

                checkSingleRowSelected();
                break;
            case "copy":
                //复制已创建的策略，在选中原策略的基础上新增策略
                //权限校验-新增策略
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_NEW);

                // Ensures pks has exactly one element before pks[0] is read; otherwise the
                // exception ends the handler.
                checkSingleRowSelected();


                //打开复制策略页面
                HashMap<String,Object> param = new HashMap<>();
                IListView listView = (IListView) this.getView();
                ListSelectedRowCollection rows = listView.getSelectedRows();
                Object[] pks = rows.getPrimaryKeyValues();
                // The detail form gets the selected strategy's pk under strategyPk as the source
                // for the copy.
                param.put("strategyPk", pks[0]);
                ViewUtil.openMainNewTabPage(this, UUID.randomUUID(), param, FORM_ID, FORM_ID);
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink action lets the detail form open instead, with the
        // clicked row's pk passed as id.
        args.setCancel(true);

        // 获取点击行数据
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("id", row.getPrimaryKeyValue());
        ViewUtil.openMainNewTabPage(this, null, customParams, "bdm_strategy_detail", "bdm_strategy_detail", ResManager.loadKDString("策略详情","DrawerStrategyListPlugin_0", "imc-bdm-formplugin"));
    }

    // 校验是否选中列表数据
    private void checkSingleRowSelected() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection rows = listView.getSelectedRows();
        if(rows.isEmpty()){
            // An empty selection and a selection of more than one row each throw their own
            // message, which stops the calling switch case.
            throw new KDBizException(ResManager.loadKDString("请选择数据。","DrawerStrategyListPlugin_3", "imc-bdm-formplugin"));
        }
        if(rows.size() >1){
            throw new KDBizException(ResManager.loadKDString("一次只能选择一条数据。","DrawerStrategyListPlugin_2", "imc-bdm-formplugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        // Every closed callback refreshes the list, whatever page was closed, so saved or copied
        // strategies show up.
        this.getView().invokeOperation("refresh");
    }

}
