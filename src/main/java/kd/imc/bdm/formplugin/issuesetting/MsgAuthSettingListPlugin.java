/*
 * List of bdm_msg_auth_setting records with two toolbar actions. batchedit, which needs at least
 * one selected row, and batchnew both open the bdm_msg_pushtype dialog and pass an operate param.
 * closedCallBack takes the dialog's returned map (operate, checkphone, org) and writes checkphone
 * to the settings. For "new" it creates one record for each org that has no setting and updates
 * the rest; for edit it updates the rows still selected. It then clears the selection and
 * refreshes the list.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

public class MsgAuthSettingListPlugin extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("batchedit".equals(evt.getItemKey())) {
            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            // With nothing selected, a tip shows for 5000 ms and the dialog is not opened.
            if (selectCollection.size() < 1) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u8981\u4fee\u6539\u7684\u8bb0\u5f55\u3002", "MsgAuthSettingListPlugin_0", "imc-bdm-formplugin", new Object[0]), 5000);
                return;
            }

            // The dialog echoes operate back in its return data, and closedCallBack uses it to
            // pick a branch.
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("operate", "edit");
            ViewUtil.openDialog(this, null, customParams, "bdm_msg_pushtype", "bdm_msg_pushtype");
        }

        if ("batchnew".equals(evt.getItemKey())) {
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("operate", "new");
            ViewUtil.openDialog(this, null, customParams, "bdm_msg_pushtype", "bdm_msg_pushtype");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("bdm_msg_pushtype".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Null return data means the dialog closed without confirming, so nothing changes.
            if (returnData == null) {
                return;
            }
            String checkphone = (String) returnData.get("checkphone");
            // An empty checkphone skips all saving and the list refresh.
            if (!StringUtils.isEmpty(checkphone)) {
                List<Object> orgs = (List<Object>) returnData.get("org");
                String operate = (String) returnData.get("operate");
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bdm_msg_auth_setting");
                DynamicObject[] settings = null;
                // The current user id is converted through BigDecimalUtil to a long and written as
                // modifier.
                Long userId = BigDecimalUtil.transDecimal(RequestContext.get().getUserId()).longValue();
                // For "new", orgs that already have a setting are not duplicated. Their records
                // are loaded into settings and receive the new checkphone below.
                if ("new".equals(operate)) {
                    QFilter filter = new QFilter("orgid", "in", orgs);
                    DynamicObjectCollection pklist = QueryServiceHelper.query("bdm_msg_auth_setting", "id,orgid.id as org", filter.toArray());
                    // orgSet is seeded with the orgs that already have a setting. add returns
                    // false for those orgs and for repeats in the list, so each org gets at most
                    // one new record: orgs [1, 2, 2] with org 1 already set up give a single new
                    // record, for org 2.
                    Set<Long> orgSet = new HashSet<>(8);
                    List<Long> exists = new ArrayList<>(pklist.size());
                    for (DynamicObject obj : pklist) {
                        orgSet.add(obj.getLong("org"));
                        exists.add(obj.getLong("id"));
                    }
                    settings = BusinessDataServiceHelper.load(exists.toArray(), mainEntityType);

                    List<DynamicObject> newList = new ArrayList<>(orgs.size());
                    for (Object org : orgs) {
                        if (orgSet.add(Long.valueOf(org.toString()))) {
                            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdm_msg_auth_setting");
                            obj.set("orgid", org);
                            obj.set("checkphone", checkphone);
                            obj.set("modifier", userId);
                            obj.set("modifydate", new Date());
                            newList.add(obj);
                        }
                    }
                    // The save call is skipped when every org already had a setting.
                    if (!newList.isEmpty()) {
                        SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
                    }


                } else {
                    // The edit branch reads the list selection as it stands when the dialog closes
                    // and ignores the returned org list.
                    ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
                    settings = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), mainEntityType);

                }
                if (settings != null) {
                    // Loaded records are stamped with checkphone, modifier and modifydate and
                    // saved. Records created above already carry these values.
                    for (DynamicObject obj : settings) {
                        obj.set("checkphone", checkphone);
                        obj.set("modifier", userId);
                        obj.set("modifydate", new Date());
                    }
                    SaveServiceHelper.save(settings);
                }
                BillList billlist = this.getControl("billlistap");
                // The selection is cleared before the refresh so that a later batchedit does not
                // reuse the rows just updated.
                billlist.clearSelection();
                billlist.refresh();

            }

        }
    }
}
