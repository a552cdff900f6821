/*
 * Lists invoice account records limited to the tax numbers the current user has permission for,
 * and drives tenant maintenance from toolbar items. Some items act at once: "update" imports
 * authorization and enterprise data and reports counts. Others open dialogs or list pages whose
 * action ids ("bdm_maitain_tenant_info", "changetenant", "chooseEpInfo", "dispatchTask") are
 * handled in closedCallBack. Tenant credentials (clientid, clientsecret, encryptkey, tenantno,
 * tenantname) are copied onto "bdm_einvoice_account" records only for tax numbers that
 * AllEleAuthHelper reports as activated under that tenant. The list is refreshed after each
 * return.
 */
package kd.imc.bdm.formplugin.alleinvoice;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.dto.allele.AllEleActiveProcessDTO;
import kd.imc.bdm.common.dto.allele.AllEleQueryEpinfoDTO;
import kd.imc.bdm.common.dto.allele.QrcodeDTO;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 全电发票账号列表插件
 */
public class AllEinvoiceAccountListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(AllEinvoiceAccountListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "importcode" and "update" are registered here. "importcode" has no case in
        // itemClick and reaches the default branch.
        this.addItemClickListeners("importcode", "update");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //当前用户,有权限操作的纳税人识别号
        Set<String> taxNoSet = OrgHelper.getUserHasPermTaxNo();
        LOGGER.info(String.format("userHasPermTaxNo:%s", JSONObject.toJSON(taxNoSet)));
        // The permission filter is added to the list's other custom filters, so only rows whose
        // taxno is in the user's permitted set are shown.
        QFilter filter = new QFilter("taxno", "in", taxNoSet);
        e.getCustomQFilters().add(filter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "update":
                LOGGER.info("updateimportcode");
                AllEleAuthHelper.addAccountTenantInfo();
                AllEleActiveProcessDTO dto = AllEleAuthHelper.saveAuthAndEpInfo(null);
                Integer totalQueryNum = dto.getTotalQueryNum();
                Integer success = dto.getSuccessNum();
                // The not-imported count is derived from the two unboxed counts. For example, 10
                // queryable and 7 imported gives 3 not imported in the summary.
                int error = totalQueryNum - success;
                String totalDescription = String.format(ResManager.loadKDString("本次更新可导入%1$s条数据，本次导入成功%2$s条，未导入%3$s条。", "AllEinvoiceAccountListPlugin_11", "imc-bdm-formplugin"), totalQueryNum, success, error);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("activeSuccess", this);
                String description = AllEleAuthHelper.getDescription();
                // Any failure text from the import is appended on a new line below the count
                // summary.
                if (StringUtils.isNotEmpty(dto.getFailMessage())) {
                    totalDescription += System.lineSeparator() + dto.getFailMessage();
                }
                this.getView().showConfirm(totalDescription, description, MessageBoxOptions.OK, ConfirmTypes.Default, confirmCallBacks);

                break;
            case "upgrade":
                Set<Long> needShowEpIdSet = AllEleAuthHelper.needShowEpIdSet();
                // The enterprises chosen on this page come back under action id "chooseEpInfo" and
                // are passed to the upgrade task in closedCallBack.
                QFilter filter = new QFilter("id", "in", needShowEpIdSet.toArray());
                String tipMsg2 = ResManager.loadKDString("企业列表", "AllEinvoiceAccountList_0", "imc-bdm-formplugin");
                ViewUtil.openListPage(this, filter, "bdm_enterprise_bas_layout", "chooseEpInfo", true, true, null, null, tipMsg2);
                break;
            case "maintaintenantinfo":
                // 维护租户信息
                PermissionHelper.checkPermission(this, ImcPermItemEnum.MAINTAIN_TENANT_INFO);
                // If this dialog returns "success" under its action id, closedCallBack back-fills
                // accounts that lack a clientid.
                ViewUtil.openDialog(this, null, "bdm_maitain_tenant_info", "bdm_maitain_tenant_info");
                break;
            case "changetenant":
                // 变更租户
                PermissionHelper.checkPermission(this, ImcPermItemEnum.CHANGE_TENANT_INFO);
                IListView view = (IListView) this.getView();
                Object[] primaryKeyValues = view.getSelectedRows().getPrimaryKeyValues();
                if (primaryKeyValues.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("请先选择数据", "AllEinvoiceAccountListPlugin_18", "imc-bdm-formplugin"));
                }
                // changeTenantBusiness later reads these keys back from "primaryKeyValues" in the
                // returned JSONObject.
                HashMap<String, Object> param = new HashMap<>();
                param.put("changetenant", "changetenant");
                param.put("primaryKeyValues", primaryKeyValues);
                ViewUtil.openDialog(this, param, "bdm_maitain_tenant_info", "changetenant");
                break;
            case "showewm":
                // 维护微信信息的二维码
                PermissionHelper.checkPermission(this, ImcPermItemEnum.BIND_WECHAT_INFO);
                view = (IListView) this.getView();
                primaryKeyValues = view.getSelectedRows().getPrimaryKeyValues();
                // Loading by the selected keys gives an empty array when nothing is selected, and
                // the next check catches that case.
                DynamicObject[] accounts = BusinessDataServiceHelper.load("bdm_einvoice_account", PropertieUtil.getAllPropertiesSplitByComma("bdm_einvoice_account"), new QFilter("id", "in", primaryKeyValues).toArray());
                if (accounts.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("请先选择数据", "AllEinvoiceAccountListPlugin_66", "imc-bdm-formplugin"));
                }
                // All selected accounts must share one non-blank clientid because the QR code is
                // created from a single tenant's credentials. For example, two rows with different
                // clientids are rejected, while two rows with the same clientid pass.
                Set<String> clientIdSet = Arrays.stream(accounts).map(o -> o.getString("clientid")).collect(Collectors.toSet());
                if (clientIdSet.stream().anyMatch(StringUtils::isBlank)) {
                    throw new KDBizException(ResManager.loadKDString("请选择有租户授权信息的数据进行操作", "AllEinvoiceAccountListPlugin_67", "imc-bdm-formplugin"));
                }

                if (clientIdSet.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("选中的数据的发票云租户授权标识不同，请按相同的标识分组后分次点击按钮。", "AllEinvoiceAccountListPlugin_65", "imc-bdm-formplugin"));
                }
                TenantAuthDTO authInfo = new TenantAuthDTO();
                // The first account supplies the credentials and the taxno used for the tenant
                // query.
                authInfo.setClientId(accounts[0].getString("clientid"));
                authInfo.setEncKey(accounts[0].getString("encryptkey"));
                authInfo.setClientSecret(accounts[0].getString("clientsecret"));
                TenantAuthDTO result = AllEleAuthHelper.queryTenantInfo(authInfo, accounts[0].getString("taxno"));
                QrcodeDTO qrcodeDTO = AllEleAuthHelper.queryQrCodeCreate(result);
                HashMap<String, Object> params = new HashMap<>();
                params.put("url", qrcodeDTO.getImgUrl());
                ViewUtil.openDialog(this, params, "bdm_bind_wechat_qrcode", "bdm_bind_wechat_qrcode");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The list is refreshed before the return is handled and again at the end, so saves made
        // by the dialog and by this method both show.
        this.getView().invokeOperation("refresh");
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if ("bdm_maitain_tenant_info".equals(actionId) && "success".equals(returnData)) {
            // Accounts without a clientid are filled in place from the activated tax numbers of
            // every tenant. The map holds those same objects, so the filter below sees only
            // accounts that are still blank. For example, blank accounts for tax numbers X and Y,
            // with only X activated anywhere, leave Y in the warning.
            HashMap<String, DynamicObject> taxNoMap = queryNeedFillInAccountMap();
            if (taxNoMap.size() > 0) {
                saveAccountTenantInfo(taxNoMap);
            }
            List<String> taxNos = taxNoMap.values().stream().filter(o -> StringUtils.isBlank(o.getString("clientid"))).map(o -> o.getString("taxno")).collect(Collectors.toList());
            if (taxNos.size() > 0) {
                String taxNoStr = String.join(",", taxNos);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("税号%s在当前维护的租户中都没有权限，请维护税号对应的租户授权信息。", "AllEinvoiceAccountListPlugin_20", "imc-bdm-formplugin"), taxNoStr), 8000);
                // Returning here skips the later branches, the final refresh and
                // super.closedCallBack.
                return;
            } else {
                this.getView().showSuccessNotification((ResManager.loadKDString("维护成功", "AllEinvoiceAccountListPlugin_19", "imc-bdm-formplugin")));
            }
        }
        // For this action id, returnData must be a JSONObject. Any other non-null type fails the
        // cast.
        if ("changetenant".equals(actionId) && null != returnData) {
            changeTenantBusiness((JSONObject) returnData);
        }
        if ("chooseEpInfo".equalsIgnoreCase(actionId) && null != returnData) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
            Object[] pks = collection.getPrimaryKeyValues();
            // The upgrade task is dispatched only when the selection is non-empty.
            if (pks.length > 0) {
                AllEInvoiceUpgradeTask.dispatchTask(this, pks);
            }

        }
        if ("dispatchTask".equalsIgnoreCase(actionId)
                && null != returnData) {
            // Exceptions raised while reading the task result are shown as an add-account failure
            // notification instead of leaving the callback.
            try {
                dispatchTaskCloseCallback(this, returnData);
            } catch (Exception e) {
                LOGGER.error("dispatchTask" + e.getMessage(), e);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("数电账号新增失败：%s。", "AllEinvoiceAccountListPlugin_77", "imc-bdm-formplugin"), e.getMessage()));
            }
        }
        this.getView().invokeOperation("refresh");
        super.closedCallBack(closedCallBackEvent);
    }


    /**
     * 变更租户信息
     */
    public void changeTenantBusiness(JSONObject tenantInfo) {
        JSONArray pks = tenantInfo.getJSONArray("primaryKeyValues");
        // Only tax numbers that the chosen tenant reports as activated may move to it. The other
        // accounts keep their tenant and are listed in the error notification.
        List<AllEleQueryEpinfoDTO> allEleQueryEpinfoDTOS = AllEleAuthHelper.queryActivedEpInfo(tenantInfo.getString("clientid"));
        Set<String> allTaxNos = allEleQueryEpinfoDTOS.stream().map(o -> o.getTaxNo()).collect(Collectors.toSet());
        String fields = String.join(",", "taxno", "clientid", "clientsecret", "encryptkey", "tenantno", "tenantname");
        DynamicObject[] eInvoiceObjs = BusinessDataServiceHelper.load("bdm_einvoice_account", fields, new QFilter("id", "in", pks).toArray());
        HashSet<String> notAuthTaxNoSet = new HashSet<>();
        for (DynamicObject eInvoiceObj : eInvoiceObjs) {
            if (allTaxNos.contains(eInvoiceObj.getString("taxno"))) {
                eInvoiceObj.set("tenantno", tenantInfo.getString("tenantno"));
                eInvoiceObj.set("tenantname", tenantInfo.getString("tenantname"));
                eInvoiceObj.set("clientid", tenantInfo.getString("clientid"));
                eInvoiceObj.set("clientsecret", tenantInfo.getString("clientsecret"));
                eInvoiceObj.set("encryptkey", tenantInfo.getString("encryptkey"));
            } else {
                notAuthTaxNoSet.add(eInvoiceObj.getString("taxno"));
            }
        }
        // Every loaded record is saved, including those left unchanged because their tax number
        // was not authorized.
        ImcSaveServiceHelper.save(eInvoiceObjs);
        if (notAuthTaxNoSet.size() > 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("税号:%s，不在所选授权信息中，请检查", "AllEinvoiceAccountListPlugin_14", "imc-bdm-formplugin"), String.join(",", notAuthTaxNoSet)));
        } else {
            this.getView().showSuccessNotification((ResManager.loadKDString("修改成功", "AllEinvoiceAccountListPlugin_15", "imc-bdm-formplugin")));
        }
    }

    /**
     * 数电账号新增回调
     */
    public void dispatchTaskCloseCallback(AllEinvoiceAccountListPlugin allEinvoiceAccountListPlugin, Object returnData) {
        Map<String, Object> result = (Map<String, Object>) returnData;
        if (result == null) {
            return;
        }
        // Nothing is shown unless the task has ended and carries a non-blank data payload. The
        // refresh at the end still runs in every case except null returnData.
        String taskInfoStr = (String) result.get("taskinfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (taskInfo.isTaskEnd() && kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfo.getData())) {
                Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                String errMsg = (String) data.get("errMsg");
                // successNum and failNum must deserialize as Integer for these casts. A missing
                // key makes the unboxing throw, and the caller's catch then reports it.
                int successNum = (int) data.get("successNum");
                int failNum = (int) data.get("failNum");
                if (StringUtils.isNotEmpty(errMsg)) {
                    ViewUtil.showMessageSelectConfirm(this, ResManager.loadKDString("数电账号新增", "AllEinvoiceAccountListPlugin_79", "imc-bdm-formplugin"), errMsg, successNum, failNum);
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("新增成功", "AllEinvoiceAccountListPlugin_78", "imc-bdm-formplugin"));
                }
            }
        }
        this.getView().invokeOperation("refresh");
    }


    private HashMap<String, DynamicObject> queryNeedFillInAccountMap() {
        String fields = String.join(",", "taxno", "clientid", "clientsecret", "encryptkey", "tenantname", "tenantno");
        // A null filter loads every account, not only those visible in the list. Accounts that
        // share a taxno collapse to the last one loaded.
        DynamicObject[] allAccounts = BusinessDataServiceHelper.load("bdm_einvoice_account", fields, null);
        HashMap<String, DynamicObject> taxNoMap = new HashMap<>();
        for (DynamicObject account : allAccounts) {
            if (StringUtils.isBlank(account.getString("clientid"))) {
                taxNoMap.put(account.getString("taxno"), account);
            }
        }
        return taxNoMap;
    }

    private void saveAccountTenantInfo(HashMap<String, DynamicObject> taxNoMap) {
        // The activated enterprises of every tenant are checked. If two tenants both activate the
        // same tax number, the later entry's credentials win and that account is added to the list
        // twice.
        HashMap<String, TenantAuthDTO> allAuthMap = AllEleAuthHelper.queryAwsAuthInfo(null);
        List<DynamicObject> accountList = new ArrayList<>();
        for (Map.Entry<String, TenantAuthDTO> entry : allAuthMap.entrySet()) {
            TenantAuthDTO authDTO = entry.getValue();
            List<AllEleQueryEpinfoDTO> allEleQueryEpinfoDTOS = AllEleAuthHelper.queryActivedEpInfo(authDTO.getClientId());
            for (AllEleQueryEpinfoDTO allEleQueryEpinfoDTO : allEleQueryEpinfoDTOS) {
                String taxNo = allEleQueryEpinfoDTO.getTaxNo();
                DynamicObject dbAccount = taxNoMap.get(taxNo);
                if (null != dbAccount) {
                    dbAccount.set("tenantno", authDTO.getTenantNo());
                    dbAccount.set("tenantname", authDTO.getTenantName());
                    dbAccount.set("clientid", authDTO.getClientId());
                    dbAccount.set("clientsecret", authDTO.getClientSecret());
                    dbAccount.set("encryptkey", authDTO.getEncKey());
                    accountList.add(dbAccount);
                }
            }
        }
        // update runs only when at least one account matched an activated tax number.
        if (accountList.size() > 0) {
            ImcSaveServiceHelper.update(accountList);
        }
    }


}
