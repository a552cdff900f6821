/*
 * List plugin for static QR code setting records that guards QR code creation and opens the QR
 * code forms. After the createqrcode operation, afterDoOperation checks permission, that the
 * mobile cloud URL is configured, and that exactly one row succeeded and is audited, enabled and
 * not yet generated. If so, it opens a dialog with that row's pk and table name. A click on the
 * qrcodestatus link checks org, enterprise, audit and enable state and opens a second dialog. Both
 * dialogs lead back to closedCallBack, which refreshes the list.
 */
package kd.imc.bdm.formplugin.staticqrcode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 类名：BdmStaticQrCodeSettingListPlugin
 * 功能说明：静态二维码设置单据列表插件
 */
public class BdmStaticQrCodeSettingListPlugin extends AbstractListPlugin {

    /**
     * Runs after every list operation, but only the createqrcode key is handled; each failed check
     * shows a notification and returns without opening the dialog.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("createqrcode".equals(operateKey)) {
            PermissionHelper.checkPermission(this, ImcPermItemEnum.CREATE_QRCODE);
            //检查是否已初始化移动云
            String baseUrl = ImcConfigUtil.getValue("bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url");
            // An empty mobile cloud URL in the config stops the flow before the operation result
            // is even read.
            if(StringUtils.isEmpty(baseUrl)) {
                getView().showErrorNotification(ResManager.loadKDString("未初始化移动云，请前往“发票云>系统管理>云应用参数配置>移动云参数配置”进行初始化。","QrCodeListPlugin_0","imc-bdm-formplugin",new Object[0])) ;
                return;
            }
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // If the operation itself failed, this plugin does nothing further.
            if (operationResult.isSuccess()) {
                Map<String, Object> customParams = new HashMap(8);
                // Only the pks the operation reported as successful count as the selection, so
                // rows the operation rejected are not considered here.
                List<Object> pks = operationResult.getSuccessPkIds();//选中的行主键
                if(pks == null || pks.isEmpty()) {
                    getView().showErrorNotification(ResManager.loadKDString("还未勾选相关的记录。","BdmStaticQrCodeSettingFormPlugin_7","imc-bdm-formplugin",new Object[0]));
                    return;
                }
                //只允许勾选一条记录
                if(pks != null && pks.size() > 1) {
                    getView().showErrorNotification(ResManager.loadKDString("只能够勾选一条记录生成静态二维码。","BdmStaticQrCodeSettingFormPlugin_3","imc-bdm-formplugin",new Object[0]));
                    return;
                }
                //已审核、已启用且未生成二维码的才能生成二维码
                DynamicObject staticQrCodeObject = BusinessDataServiceHelper.loadSingle(pks.get(0), "bdm_static_qrcode_setting");
                // If no record is loaded for the pk, the three state checks are skipped and the
                // dialog still opens with that pk.
                if(staticQrCodeObject != null) {
                    String qrcodestatus = staticQrCodeObject.getString("qrcodestatus");
                    if ("1".equals(qrcodestatus)) {
                        getView().showErrorNotification(ResManager.loadKDString("当前记录已生成静态二维码。","BdmStaticQrCodeSettingFormPlugin_4","imc-bdm-formplugin",new Object[0]));
                        return;
                    }
                    String status = staticQrCodeObject.getString("status");
                    if(!"C".equals(status)) {
                        getView().showErrorNotification(ResManager.loadKDString("当前记录还未审核，不能生成静态二维码。","BdmStaticQrCodeSettingFormPlugin_5","imc-bdm-formplugin",new Object[0]));
                        return;
                    }
                    String enable = staticQrCodeObject.getString("enable");
                    if(!"1".equals(enable)) {
                        getView().showErrorNotification(ResManager.loadKDString("当前记录未启用，不能生成静态二维码。","BdmStaticQrCodeSettingFormPlugin_6","imc-bdm-formplugin",new Object[0]));
                        return;
                    }
                }
                // The dialog receives only the record's pk and the entity name as custom
                // parameters.
                customParams.put("pkId", pks.get(0));
                customParams.put("tableName","bdm_static_qrcode_setting");
                String tipMsg = ResManager.loadKDString("生成静态二维码", "BdmStaticQrCodePlugin_0", "imc-bdm-formplugin", new Object[0]);
                // closedCallBack refreshes the list when the closing action id equals
                // "bdm_add_qrcode" or "bdm_previewqrcode", the same strings passed as the last
                // argument of the two openDialog calls.
                ViewUtil.openDialog(this, tipMsg, customParams, "bdm_add_qrcode", "bdm_add_qrcode");
            }
        }
    }

    /**
     * Only the qrcodestatus column is intercepted; links in other columns keep their default
     * behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("qrcodestatus".equals(args.getFieldName())) {
            // 阻止默认的超链接行为
            args.setCancel(true);
            //只选定当前行超链接行进行操作
            BillList billList = this.getView().getControl("billlistap");
            // The primary key read from the current row is used both to load the record and as the
            // pkId passed to the dialog.
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            Object primaryKeyValue = row.getPrimaryKeyValue();
            DynamicObject staticQrCodeObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_static_qrcode_setting");
            HashMap<String, Object> map = new HashMap<>();
            //校验组织、企业对象不能为空
            DynamicObject orgObject = staticQrCodeObject.getDynamicObject("org");
            if(orgObject == null) {
                throw new KDBizException(ResManager.loadKDString("组织、企业对象或税号不能为空。","BdmStaticQrCodeSettingFormPlugin_1","imc-bdm-formplugin",new Object[0]));
            }
            DynamicObject epInfoObject = staticQrCodeObject.getDynamicObject("epinfo");
            if(epInfoObject == null) {
                throw new KDBizException(ResManager.loadKDString("组织、企业对象或税号不能为空。","BdmStaticQrCodeSettingFormPlugin_1","imc-bdm-formplugin",new Object[0]));
            }
            //已审核且已启用的才能生成二维码
            String status = staticQrCodeObject.getString("status");
            // Unlike afterDoOperation, qrcodestatus is not checked here, so a record that already
            // has a code still reaches the dialog when it is audited and enabled.
            if(!"C".equals(status)) {
                getView().showErrorNotification(ResManager.loadKDString("当前记录还未审核，不能生成静态二维码。","BdmStaticQrCodeSettingFormPlugin_5","imc-bdm-formplugin",new Object[0]));
                return;
            }
            String enable = staticQrCodeObject.getString("enable");
            if(!"1".equals(enable)) {
                getView().showErrorNotification(ResManager.loadKDString("当前记录未启用，不能生成静态二维码。","BdmStaticQrCodeSettingFormPlugin_6","imc-bdm-formplugin",new Object[0]));
                return;
            }
            // The dialog gets the org name and number, the enterprise name, a fixed rowIndex of
            // "1" and the pk.
            map.put("orgName", orgObject.getString("name"));//组织名称
            map.put("epName", epInfoObject.getString("name"));//企业名称
            map.put("rowIndex", "1");
            map.put("orgNumber", orgObject.getString("number"));
            map.put("pkId", primaryKeyValue);
            //打开表单
            ViewUtil.openDialog(this, null, map,"bdm_createqrcode","bdm_previewqrcode");
        }
    }

    /**
     * Both dialog action ids lead to the same list refresh; any other action id is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //返回后刷新页面
        if (closedCallBackEvent.getActionId().equals("bdm_add_qrcode")) {
            getView().invokeOperation("refresh");
        }
        if (closedCallBackEvent.getActionId().equals("bdm_previewqrcode")) {
            getView().invokeOperation("refresh");
        }
    }
}
