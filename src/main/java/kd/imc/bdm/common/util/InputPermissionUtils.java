/*
 * Records and checks enterprise service permissions in bdm_invoice_permission. savePermission
 * makes sure an organization's enterprise has one row per service group and leaves existing rows
 * untouched. checkAuth reports whether any row for a tax number is opened.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 进销存权限（bdm_invoice_permission）
 */
public class InputPermissionUtils {

    /**
     * 服务分组：0 开票服务，1 收票服务
     */
    private static final String[] SERVER_GROUPS = {"0", "1"};

    /**
     * 税号对应企业是否已开通（authstate 为 1）
     */
    public static boolean checkAuth(String taxNo) {
        // A row in any service group with authstate 1 counts, so opening only one group is enough
        // for the tax number to pass.
        return QueryServiceHelper.exists("bdm_invoice_permission",
                new QFilter("epinfo.number", QCP.equals, taxNo).and("authstate", QCP.equals, "1").toArray());
    }

    /**
     * 为组织所绑定的企业补齐各服务分组的权限记录，新记录为未开通（authstate 为 0）
     */
    public static void savePermission(long orgId) {
        // Only epinfo is loaded, and an unknown organization id returns without doing anything.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo", new QFilter("id", QCP.equals, orgId).toArray());
        if (org == null) {
            return;
        }
        Long epInfoId = DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        // getDynamicObjectLongValue returns 0 for a missing reference, so organizations with no
        // enterprise are skipped.
        if (epInfoId == 0L) {
            return;
        }
        for (String serverGroup : SERVER_GROUPS) {
            QFilter filter = new QFilter("epinfo", QCP.equals, epInfoId).and("servergroup", QCP.equals, serverGroup);
            // A row is added only when none exists for the pair, so repeated calls add nothing,
            // and existing rows keep their authstate.
            if (!QueryServiceHelper.exists("bdm_invoice_permission", filter.toArray())) {
                DynamicObject permission = BusinessDataServiceHelper.newDynamicObject("bdm_invoice_permission");
                permission.set("epinfo", epInfoId);
                permission.set("servergroup", serverGroup);
                permission.set("authstate", "0");
                // Each row is saved on its own, so a failure on the second group leaves the first
                // group's row already saved.
                SaveServiceHelper.save(new DynamicObject[] {permission});
            }
        }
    }
}
