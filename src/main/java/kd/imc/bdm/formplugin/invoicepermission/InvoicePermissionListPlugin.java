/*
 * List plugin for license authorization records. Its check compares the number of licenses granted
 * to a server group with the records already authorized in that group before more are authorized.
 */
package kd.imc.bdm.formplugin.invoicepermission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可授权列表
 */
public class InvoicePermissionListPlugin extends AbstractListPlugin {

    /**
     * 校验服务分组剩余的许可数量够授权这些记录，不够时抛出 KDBizException
     *
     * @param permissionNo 服务分组
     * @param permissions  待授权的 bdm_invoice_permission
     */
    public void checkRemainLicenseCount(String permissionNo, DynamicObject[] permissions) {
        // The used count is the number of records in the group with authstate "1", one query row
        // per record.
        int used = QueryServiceHelper.query("bdm_invoice_permission", "id",
                new QFilter("servergroup", "=", permissionNo).and("authstate", "=", "1").toArray()).size();
        // For example, 10 licenses with 8 used leaves 2, so authorizing 3 records throws. An empty
        // array passes unless remain is negative.
        int remain = LicenseServiceHelper.getLicenseCount(permissionNo) - used;
        if (remain < permissions.length) {
            throw new KDBizException(String.format(ResManager.loadKDString("剩余许可数量为%1$s，不够授权%2$s条记录。",
                    "InvoicePermissionListPlugin_36", "imc-bdm-formplugin"), remain, permissions.length));
        }
    }
}
