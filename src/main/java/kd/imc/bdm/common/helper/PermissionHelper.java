/*
 * Checks function permission items for the current user through PermissionServiceHelper and turns
 * a denial into a KDBizException that names the item. The overloads narrow step by step: plugin to
 * entity id, entity to the current org, and finally the private check that queries the service.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 功能权限校验
 */
public class PermissionHelper {

    private static final String APP_ID = "bdm";

    /**
     * 校验当前用户对插件所在表单（列表为其单据）的权限项，无权限时抛出 KDBizException
     */
    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum permItem) {
        FormShowParameter parameter = plugin.getView().getFormShowParameter();
        // A list view is checked against its bill form when one is set; otherwise the form id
        // itself is used.
        String entityId = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        checkPermission(APP_ID, entityId, permItem);
    }

    /**
     * 校验当前用户在当前组织下对实体的权限项，无权限时抛出 KDBizException
     */
    public static void checkPermission(String appId, String entityId, ImcPermItemEnum permItem) {
        checkPermission(appId, entityId, RequestContext.get().getOrgId(), permItem);
    }

    /**
     * 校验当前用户在指定组织下对实体的权限项，无权限时抛出 KDBizException
     */
    public static void checkPermission(String appId, String entityId, long orgId, ImcPermItemEnum permItem) {
        check(appId, entityId, orgId, permItem.getPermItemId(), permItem.getName());
    }

    /**
     * 下载临时文件前校验权限项，无权限时抛出 KDBizException
     */
    public static void checkTempFilePermission(String url, String appId, String entityId, String permItemId) {
        // The permission item id doubles as the name shown in the error message.
        check(appId, entityId, RequestContext.get().getOrgId(), permItemId, permItemId);
    }

    private static void check(String appId, String entityId, long orgId, String permItemId, String name) {
        // Any result other than 1 counts as denied.
        if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), orgId, appId,
                entityId, permItemId) != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("无“%s”权限，请联系管理员。",
                    "PermissionHelper_0", "imc-bdm-common"), name));
        }
    }
}
