/*
 * List of organizations showing only those whose qrcodestatus is "1", limited to the orgs the
 * current user has permission for. The addqrcode button checks a permission item and the mobile
 * cloud URL setting, then opens the bdm_add_qrcode dialog; closedCallBack refreshes the list when
 * that dialog closes. Clicking a row's qrcodestatus link loads that row as a bdm_org and opens
 * bdm_createqrcode to preview its code.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 二维码列表插件
 */
public class QrCodeListPlugin extends AbstractListPlugin {
    /**
     * Value of qrcodestatus that the list filter matches.
     */
    private final static String QRCODESTATUS_TRUE = "1";

    /**
     * 过滤列表显示的数据
     */
    public void setFilter(SetFilterEvent e) {
        // The status filter always applies. The org id filter is added only when the user lacks
        // permission for all orgs.
        QFilter qFilter = new QFilter("qrcodestatus", "=", QRCODESTATUS_TRUE);
        // RequestContext gives the user id as a string, so it is parsed to a long here.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            qFilter.and(OrgHelper.getIdFilter(userHasPermOrgs.getHasPermOrgs()));
        }
        e.getCustomQFilters().add(qFilter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("addqrcode".equals(itemKey)) {
            // The permission check comes before the config check, so a user without rights never
            // reaches the URL lookup.
            PermissionHelper.checkPermission(this, ImcPermItemEnum.CREATE_QRCODE);
            String baseUrl = ImcConfigUtil.getValue("bdm_ismc_config_move","bdm_ismc_config_move_cloud_url");

            // An empty mobile cloud URL means mobile cloud is not set up; an error notification is
            // shown and no dialog opens.
            if (StringUtils.isEmpty(baseUrl)) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u672a\u521d\u59cb\u5316\u79fb\u52a8\u4e91\uff0c\u8bf7\u524d\u5f80\u201c\u53d1\u7968\u4e91>\u7cfb\u7edf\u7ba1\u7406>\u4e91\u5e94\u7528\u53c2\u6570\u914d\u7f6e>\u79fb\u52a8\u4e91\u53c2\u6570\u914d\u7f6e\u201d\u8fdb\u884c\u521d\u59cb\u5316\u3002", "QrCodeListPlugin_0", "imc-bdm-formplugin", new Object[0]));
                return;
            }

            //弹窗界面
            ViewUtil.openDialog(this, null, null, "bdm_add_qrcode", "bdm_add_qrcode");

        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled for every field, but only qrcodestatus opens
        // anything.
        args.setCancel(true);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();

        if ("qrcodestatus".equals(args.getFieldName())) {
            // The row's primary key is used as a bdm_org id, and only name, number and epinfo are
            // loaded.
            Object primaryKeyValue = row.getPrimaryKeyValue();
            DynamicObject org = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_org",
                    String.join(",", "name", "number", "epinfo"));


            // An org with no enterprise info bound cannot get a code, and KDBizException stops the
            // click.
            if (null == org.get("epinfo")) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u7ed9\u9009\u4e2d\u7ec4\u7ec7\u7ed1\u5b9a\u4f01\u4e1a\u4fe1\u606f\uff0c\u518d\u521b\u5efa\u4e8c\u7ef4\u7801", "QrCodeListPlugin_1", "imc-bdm-formplugin", new Object[0]));
            }

            // These params feed the bdm_createqrcode form, with rowIndex fixed at "1". Its action
            // id, bdm_previewqrcode, is not handled in closedCallBack, so closing the preview does
            // not refresh the list.
            HashMap<String, Object> map = new HashMap<>();
            map.put("orgName", org.get("name"));
            map.put("epName", ((DynamicObject) org.get("epinfo")).get("name"));
            map.put("rowIndex", "1");
            map.put("orgNumber", org.get("number"));
            ViewUtil.openDialog(this, null, map, "bdm_createqrcode", "bdm_previewqrcode");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 新增二维码窗口关闭后刷新列表
        if (closedCallBackEvent.getActionId().equals("bdm_add_qrcode")) {
            this.getView().invokeOperation("refresh");
        }
    }
}
