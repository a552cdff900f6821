/*
 * Manages a form that lists the e-invoice platform accounts of one tax number, one row per
 * account. After data binds, each row's issue and receive login states and its auth state are
 * fetched from the platform with login-check calls, and the row's action buttons are hidden where
 * they do not apply. Row actions (login, auth, receive login) run after the matching operation
 * succeeds, either marking the row logged in directly or opening the "bdm_tax_login" dialog.
 * closedCallBack then writes the dialog's result back to the first selected row. Toolbar items
 * enable or disable accounts on the stored record, or check default-account rules before saving.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleLonType;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.alleinvoice.helper.EInvoiceAccountHelper;

/**
 * 发票云平台账号登录插件
 */
public class EInvoiceAccountPlugin extends AbstractFormPlugin {

    /**
     * Used both as the form id of the account edit dialog and as its callback action id, so
     * closedCallBack matches the dialog's close event by this same value.
     */
    private static final String ACCOUNT_EDIT_FORM = "bdm_einvoice_account_edit";

    @Override
    public void afterBindData(EventObject e) {
        // The statuses are not stored values; they are queried from the platform every time the
        // form binds data.
        this.refreshLoginAndAuthStatus();
    }

    /**
     * 初始化刷新登录和授权列表
     */
    private void refreshLoginAndAuthStatus() {
        // The tax number is read once from the header and shared by every row's login-check call.
        IDataModel model = this.getModel();
        DynamicObjectCollection items = model.getEntryEntity("entryentity");
        String taxNo = (String) model.getValue("taxno");
        if (null == items) {
            return;
        }
        // Each row makes up to two remote login-check calls, one for issuing and one for
        // receiving, so the loop's cost grows with the number of rows.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            String channelType = item.getString("channeltype");
            //通道类型3：不展示登录、授权状态
            if ("3".equals(channelType)) {
                // Rows of channel type "3" show "-" in every status column and keep logintype and
                // defaultbusiness locked, so the checks below never run for them.
                model.setValue("loginstatus", "-", i);
                model.setValue("authstatus", "-", i);
                model.setValue("logintype", "-", i);
                model.setValue("receiveloginstatus", "-", i);
                this.getView().setEnable(false, i, "logintype", "defaultbusiness");
                model.setValue("accounttype", "-", i);
                //隐藏按钮
                this.hideOperates(i, "login", "auth", "receivelogin");
                continue;
            }
            String accountType = item.getString("accounttype");
            String account = item.getString("account");
            // Account type "1" skips the receive check and "2" skips the issue check; any other
            // value, such as "4", gets both checks before its buttons are hidden below.
            boolean isOnlyIssue = "1".equals(accountType);
            boolean isOnlyReceive = "2".equals(accountType);
            //仅受票 不展示开票登录状态
            if (isOnlyReceive) {
                model.setValue("loginstatus", "-", i);
                hideOperates(i, "login");
            } else {
                this.refreshIssueLoginStatus(model, taxNo, account, accountType, i);
            }
            //仅开票类型
            if (isOnlyIssue) {
                model.setValue("receiveloginstatus", "-", i);
                hideOperates(i, "receivelogin");
            } else {
                this.refreshReceiveLoginStatus(model, taxNo, account, i);
            }
            // A blank login type defaults to "1", which is the value later passed to the login
            // dialog as "loginType".
            if (StringUtils.isBlank(item.getString("logintype"))) {
                model.setValue("logintype", "1", i);
            }
            // This runs after the status checks, so disabled rows and type "4" rows still show
            // their statuses but lose all three row buttons.
            if (!"1".equals(item.getString("isenable")) || "4".equals(accountType)) {
                //隐藏登录按钮
                this.hideOperates(i, "login", "auth", "receivelogin");
            }
        }
        // Clears the data-changed flag, so the status values written by the loop do not count as
        // user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 刷新开票的登录状态
     */
    private void refreshIssueLoginStatus(IDataModel model, String taxNo, String account, String accountType, int rowIndex) {
        // Operation type "1" asks about the issuing login; checkAuth also asks whether
        // authorisation is still needed.
        AllEleLoginRequestDTO request = new AllEleLoginRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        request.setAccount(account);
        request.setOperationType("1");
        // From refreshLoginAndAuthStatus this method is only reached when the account type is not
        // "2", so checkAuth is true on that path.
        boolean isOnlyReceive = "2".equals(accountType);
        request.setCheckAuth(!isOnlyReceive);
        AllEleResponseDTO<AllEleLoginResponseDTO> response = AllEleServiceHelper.eleLogin(taxNo, request);
        // A failed call leaves both statuses blank rather than "0", which tells an unknown state
        // apart from a confirmed logout.
        if (!response.getSuccess()) {
            model.setValue("loginstatus", "", rowIndex);
            model.setValue("authstatus", "", rowIndex);
            return;
        }
        AllEleLoginResponseDTO data = response.getData();
        // 授权状态
        model.setValue("authstatus", data.getNeedAuth() ? "0" : "1", rowIndex);
        //登录状态
        Integer etaxAccountType = data.getEtaxAccountType();
        // An etaxAccountType that is present and not -1 counts as logged in; null or -1 counts as
        // logged out.
        if (etaxAccountType != null && etaxAccountType != -1) {
            model.setValue("loginstatus", "1", rowIndex);
            //隐藏登录按钮
            this.hideOperates(rowIndex, "login");
        } else {
            model.setValue("loginstatus", "0", rowIndex);
            // A logged-out account is also shown as unauthorised, overriding the value set from
            // needAuth just above.
            model.setValue("authstatus", "0", rowIndex);
        }
    }

    /**
     * 刷新接票的登录状态
     */
    private void refreshReceiveLoginStatus(IDataModel model, String taxNo, String account, int rowIndex) {
        AllEleLoginRequestDTO request = new AllEleLoginRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        request.setAccount(account);
        // Operation type "2" checks the receiving login only, without an auth check, so this
        // method writes no auth status.
        request.setOperationType("2");
        request.setCheckAuth(false);

        AllEleResponseDTO<AllEleLoginResponseDTO> response = AllEleServiceHelper.eleLogin(taxNo, request);
        // As with the issue check, a failed call leaves the receive status blank instead of "0".
        if (!response.getSuccess()) {
            model.setValue("receiveloginstatus", "", rowIndex);
            return;
        }
        AllEleLoginResponseDTO data = response.getData();
        Integer etaxAccountType = data.getEtaxAccountType();
        if (etaxAccountType != null && etaxAccountType != -1) {
            model.setValue("receiveloginstatus", "1", rowIndex);
            //隐藏登录按钮
            this.hideOperates(rowIndex, "receivelogin");
        } else {
            model.setValue("receiveloginstatus", "0", rowIndex);
        }
    }

    /**
     * 隐藏操作列按钮
     */
    private void hideOperates(int index, String... operates) {
        EntryGrid entryGrid = this.getControl("entryentity");
        // The varargs array is wrapped in an ArrayList because hideOperateItems takes a List;
        // hiding applies to the one row index only.
        List<String> opeIds = new ArrayList<>(Arrays.asList(operates));
        entryGrid.hideOperateItems("operationcolumnap", index, opeIds);
    }

    @Override
    public void registerListener(EventObject e) {
        // Listens to both the advanced entry toolbar and the main toolbar, which supply the item
        // keys handled in itemClick.
        super.addItemClickListeners("advcontoolbarap", "tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "enabled":
                this.setEnable(true);
                break;
            case "disabled":
                this.setEnable(false);
                break;
            case "save":
                // setDefault validates the entry, then invokes the save and refresh operations
                // itself.
                this.setDefault();
                break;
            default:
        }
    }

    /**
     * 设置账号是否默认
     */
    private void setDefault() {
        DynamicObjectCollection items = this.getModel().getEntryEntity("entryentity");
        // Counts default rows per key of channel type plus "_" plus default business, for example
        // "1_A".
        Map<String, Integer> defaultBusinessNum = new HashMap<>(8);
        //封装默认业务集合数量
        for (DynamicObject item : items) {
            String defaultBusiness = item.getString("defaultbusiness");
            // Only rows marked as default are checked and counted; other rows are ignored in this
            // pass.
            if (!"1".equals(item.get("isdefault"))) {
                continue;
            }
            String isEnable = item.getString("isenable");
            if (!"1".equals(isEnable)) {
                // A disabled default row stops the save at once with an exception naming its
                // account, before anything is sent or saved.
                throw new KDBizException(String.format(ResManager.loadKDString("默认账号:%s必须启用", "EInvoiceAccountPlugin_3", "imc-bdm-formplugin", new Object[0]), item.getString("account")));
            }
            String channelType = item.getString("channeltype");
            if (StringUtils.isBlank(channelType)) {
                // A blank channel type counts as "1", so a blank-channel row and a channel "1" row
                // with business "A" both add to "1_A".
                channelType = "1";
            }
            EInvoiceAccountHelper.increaseDefaultCount(defaultBusinessNum, channelType + "_" + defaultBusiness);
        }
        String isConfigAccount = "0";
        // isconfigaccount becomes "1" whenever the entry has any rows, even if none is default; an
        // empty entry gives "0" and skips the limit check.
        if (items.size() > 0) {
            isConfigAccount = "1";
            if (EInvoiceAccountHelper.hasDefaultOverLimit(defaultBusinessNum)) {
                throw new KDBizException(ResManager.loadKDString("同一通道类型+适用业务仅支持配置一个默认账号。", "EInvoiceAccountPlugin_4", "imc-bdm-formplugin", new Object[0]));
            }
        }
        this.getModel().setValue("isconfigaccount", isConfigAccount);
        DynamicObject entity = this.getModel().getDataEntity();
        for (DynamicObject item : items) {
            // The second pass only uses default rows that have both a default business and an
            // account type.
            if (!"1".equals(item.get("isdefault")) || StringUtils.isBlank(item.getString("defaultbusiness")) || StringUtils.isBlank(item.getString("accounttype"))) {
                continue;
            }
            String defaultBusiness = item.getString("defaultbusiness");
            String account = item.getString("account");

            TenantAuthDTO tenantInfo = new TenantAuthDTO();
            // Tenant credentials come from the header entity and are the same for every row.
            String companyOuNo = entity.getString("companyouno");
            tenantInfo.setClientId(entity.getString("clientid"));
            tenantInfo.setClientSecret(entity.getString("clientsecret"));
            tenantInfo.setEncKey(entity.getString("encryptkey"));
            tenantInfo.setTenantNo(entity.getString("tenantno"));
            // Only rows whose stored channel type is exactly "1" are pushed to the platform; a
            // blank-channel row counted as "1" above is not pushed here.
            if ("1".equals(item.get("channeltype"))) {
                AllEleAuthHelper.setDefault(tenantInfo, account, companyOuNo, defaultBusiness);
            }
        }
        // Save runs before refresh, so the reloaded view shows the stored isconfigaccount and
        // entry values.
        this.getView().invokeOperation("save");
        this.getView().invokeOperation("refresh");
    }

    /**
     * 设置是否启用
     */
    private void setEnable(Boolean enable) {
        EntryGrid grid = this.getControl("entryentity");
        // 获取选中行
        int[] selectRows = grid.getSelectRows();
        DynamicObject entity = this.getModel().getDataEntity();
        // 重新查询对象信息，获取是否默认信息
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_einvoice_account",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_einvoice_account", Boolean.TRUE),
                new QFilter("id", "=", entity.getPkValue()).toArray());
        if (array.length > 0) {
            DynamicObjectCollection items = array[0].getDynamicObjectCollection("entryentity");
            // The grid's selected indexes are used directly as indexes into the reloaded entry
            // collection.
            for (int selectRow : selectRows) {
                String isDefault = items.get(selectRow).getString("isdefault");
                if ("1".equals(isDefault) && !enable) {
                    // When disabling, the first selected default row throws; since saving comes
                    // after the loop, none of the selected rows are changed.
                    throw new KDBizException(ResManager.loadKDString("默认账号不能被禁用。", "EInvoiceAccountPlugin_6", "imc-bdm-formplugin", new Object[0]));
                }
                items.get(selectRow).set("isenable", enable ? "1" : "0");
            }
            // Nothing is saved if the record is not found, but the view is still refreshed below.
            SaveServiceHelper.save(new DynamicObject[]{array[0]});
        }
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Row actions run only after their operation reports success; a null or failed result
        // skips them all.
        if (null == afterDoOperationEventArgs.getOperationResult() || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        EntryGrid grid = this.getControl("entryentity");
        // 获取选中行
        int[] selectRows = grid.getSelectRows();
        switch (operateKey) {
            case "login":
            case "auth":
                // Login, auth and receive login act on the first selected row only.
                this.loginOrAuth(selectRows[0], operateKey);
                break;
            case "receivelogin":
                this.receiveLogin(selectRows[0]);
                break;
            case "refreshstatus":
                this.refreshLoginAndAuthStatus();
                break;
            case "newaccount":
            case "modifyaccount":
                this.addOrModifyAccount(operateKey);
                break;
            default:
        }
    }

    /**
     * 新增or修改账号
     */
    private void addOrModifyAccount(String operateKey) {
        EntryGrid grid = this.getControl("entryentity");
        // 获取选中行
        int[] selectRows = grid.getSelectRows();
        // Modify needs a selected row; new does not, and ignores the selection.
        if ("modifyaccount".equals(operateKey) && selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要修改的行", "EInvoiceAccountPlugin_8", "imc-bdm-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> customParams = new HashMap<>(16);
        DynamicObject invoiceAccount = this.getModel().getDataEntity(true);
        DynamicObject epInfo = invoiceAccount.getDynamicObject("epinfo");
        customParams.put("name", epInfo.getString("name"));
        // The tax number passed to the dialog is the number of the linked enterprise record, not
        // the header's taxno field.
        customParams.put("taxno", epInfo.getString("number"));
        customParams.put("cityname", invoiceAccount.getString("cityname"));
        if ("modifyaccount".equals(operateKey)) {
            DynamicObjectCollection items = invoiceAccount.getDynamicObjectCollection("entryentity");
            // Rows of channel type "2" cannot be edited; a notice is shown and no dialog opens.
            if ("2".equals(items.get(selectRows[0]).getString("channeltype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持乐企平台（联用）修改账号！", "EInvoiceAccountPlugin_11", "imc-bdm-formplugin", new Object[0]));
                return;
            }
            // The selected row is passed to the edit dialog as a JSON string under "item".
            customParams.put("item", SerializationUtils.toJsonString(items.get(selectRows[0])));
        } else {
            // Adding an account requires the tenant's client id on the header; a blank one shows a
            // notice and opens nothing.
            if (StringUtils.isBlank(invoiceAccount.getString("clientid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该税号的发票云租户授权信息为空。请先从升级数电票的邮件里获取激活码，再到列表导入激活码。", "EInvoiceAccountPlugin_10", "imc-bdm-formplugin", new Object[0]));
                return;
            }
        }
        // When this dialog returns data, closedCallBack shows a success notice and refreshes the
        // form.
        ViewUtil.openDialog(this, customParams, ACCOUNT_EDIT_FORM, ACCOUNT_EDIT_FORM);
    }

    /**
     * 登录或者授权
     */
    private void loginOrAuth(int selectRow, String operateKey) {
        IDataModel model = this.getModel();
        String taxNo = (String) model.getValue("taxno");
        String account = (String) model.getValue("account", selectRow);
        AllEleLoginRequestDTO eleIssue = new AllEleLoginRequestDTO();
        eleIssue.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        eleIssue.setAccount(account);
        // 开票
        eleIssue.setOperationType("1");
        boolean isAuth = "auth".equals(operateKey);
        eleIssue.setCheckAuth(isAuth);
        String accountType = (String) model.getValue("accounttype", selectRow);
        // This overwrites the "1" set above: account type "2" checks the receiving login and every
        // other type the issuing one.
        eleIssue.setOperationType("2".equals(accountType) ? "2" : "1");
        AllEleResponseDTO<AllEleLoginResponseDTO> loginInfo = AllEleServiceHelper.eleLogin(taxNo, eleIssue);
        if (!loginInfo.getSuccess()) {
            String description = loginInfo.getDescription();
            this.getView().showErrorNotification(org.apache.commons.lang.StringUtils.isBlank(description) ? ResManager.loadKDString("登录失败", "EInvoiceAccountPlugin_7", "imc-bdm-formplugin", new Object[0]) : description);
            return;
        }
        AllEleLoginResponseDTO data = loginInfo.getData();
        // A plain login needs no dialog when the platform reports auto login or a valid
        // etaxAccountType; an auth request always goes on to the dialog.
        if (!isAuth && (AllEleLonType.AUTO_LOGIN.equals(data.getLoginType()) || (data.getEtaxAccountType() != null && data.getEtaxAccountType() != -1))) {
            model.setValue("loginstatus", "1", selectRow);
            return;
        }
        Map<String, Object> map = new HashMap<>(8);
        map.put("taxNo", taxNo);
        map.put("account", account);
        // The link name and login URLs come from the check response and are needed by the login
        // dialog.
        map.put("longLinkName", data.getLongLinkName());
        map.put("loginWebUrls", data.getLoginWebUrl());
        map.put("loginType", model.getValue("logintype", selectRow));
        // checkAuth and loginScene are read back from the dialog's returned custom params in
        // closedCallBack to decide which statuses to set.
        map.put("checkAuth", isAuth ? "1" : "0");
        // The scene stays "issue" even for a type "2" account, so a successful dialog then sets
        // loginstatus, not receiveloginstatus.
        map.put("loginScene", "issue");
        ViewUtil.openDialog(this, map, "bdm_tax_login", "bdm_tax_login");
    }

    private void receiveLogin(int selectRow) {
        IDataModel model = this.getModel();
        String taxNo = (String) model.getValue("taxno");
        String account = (String) model.getValue("account", selectRow);
        AllEleLoginRequestDTO request = new AllEleLoginRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        request.setAccount(account);
        // Always checks the receiving login with no auth check, whatever the row's account type.
        request.setOperationType("2");
        request.setCheckAuth(Boolean.FALSE);
        AllEleResponseDTO<AllEleLoginResponseDTO> loginInfo = AllEleServiceHelper.eleLogin(taxNo, request);
        if (!loginInfo.getSuccess()) {
            String description = loginInfo.getDescription();
            this.getView().showErrorNotification(StringUtils.isBlank(description) ? ResManager.loadKDString("登录失败", "EInvoiceAccountPlugin_7", "imc-bdm-formplugin", new Object[0]) : description);
            return;
        }
        AllEleLoginResponseDTO data = loginInfo.getData();
        // Auto login or a valid etaxAccountType marks receiving as logged in without opening the
        // dialog.
        if (AllEleLonType.AUTO_LOGIN.equals(data.getLoginType()) || (data.getEtaxAccountType() != null && data.getEtaxAccountType() != -1)) {
            model.setValue("receiveloginstatus", "1", selectRow);
            return;
        }
        Map<String, Object> map = new HashMap<>(8);
        map.put("taxNo", taxNo);
        map.put("account", account);
        map.put("longLinkName", data.getLongLinkName());
        map.put("loginWebUrls", data.getLoginWebUrl());
        map.put("loginType", model.getValue("logintype", selectRow));
        // Scene "receive" makes closedCallBack set receiveloginstatus and hide only the receive
        // login button.
        map.put("checkAuth", "0");
        map.put("loginScene", "receive");
        ViewUtil.openDialog(this, map, "bdm_tax_login", "bdm_tax_login");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A dialog closed without returning data changes nothing.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "bdm_tax_login":
                AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) closedCallBackEvent.getReturnData();
                EntryGrid grid = this.getControl("entryentity");
                // 获取选中行
                int[] selectRows = grid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                int selectRow = selectRows[0];
                IDataModel model = this.getModel();
                // loginScene and checkAuth are the values this form put into the dialog's params,
                // returned in the response.
                String loginScene = (String) response.getCustomParams().get("loginScene");
                if ("receive".equals(loginScene)) {
                    model.setValue("receiveloginstatus", "1", selectRow);
                    //隐藏登录按钮
                    this.hideOperates(selectRow, "receivelogin");
                } else {
                    boolean checkAuth = "1".equals(response.getCustomParams().get("checkAuth"));
                    model.setValue("loginstatus", "1", selectRow);
                    // The auth status is set only when the dialog was opened for auth; a plain
                    // login leaves it unchanged.
                    if (checkAuth) {
                        model.setValue("authstatus", "1", selectRow);
                    }
                    //隐藏登录按钮
                    this.hideOperates(selectRow, "login");
                }
                break;
            case ACCOUNT_EDIT_FORM:
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "EInvoiceAccountPlugin_9", "imc-bdm-formplugin", new Object[0]));
                // Refresh reloads the entry so that the added or changed account and its statuses
                // appear.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }


}
