/*
 * Lets a user maintain the tenant authorization rows (client id, client secret, tenant name,
 * tenant number, encrypt key) in the "entryentity" grid. When the form opens, it fills the grid
 * from stored invsm_aws_auth_info records in saved order. If there are none, it fills the grid
 * from the fpy configuration and from e-invoice accounts instead. Deleting rows whose client id an
 * account already uses is refused. The OK button does one of two things, depending on the
 * "changetenant" custom parameter: it returns one selected row to the parent, or it validates
 * every row and replaces all stored records in one transaction.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleQueryEpinfoDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 维护authInfo
 */
public class MaintainTenantInfoPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(MaintainTenantInfoPlugin.class);
    /**
     * Host substring used to label the environment: a base URL that contains it is shown as the
     * production environment, and any other URL is shown as a test environment.
     */
    private static final String PRO_BASE_URL = "api.piaozone.com";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The same custom parameter is read again in click(). When it is non-blank, the form is
        // read-only with add and delete row disabled, and OK only hands the selected row back
        // instead of saving.
        String changetenant = (String) this.getView().getFormShowParameter().getCustomParam("changetenant");
        if (StringUtils.isNotBlank(changetenant)) {
            //变更租户
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setEnable(Boolean.FALSE, "addrow", "deleterow");
        }
        Label label = this.getControl("labelap");
        // The single %s in the resource text is filled with the platform line separator, which
        // breaks the tip into two lines.
        String tips = String.format(ResManager.loadKDString("若URL是正式环境，则需维护正式订单的租户授权信息。若为测试环境，需维护测试授权的租户授权信息。%s租户授权信息可从金蝶发票云产品授权信息邮件中获取。如未收到授权邮件或其它疑问请联系发票云实施团队。", "MaintainTenantInfoPlugin_2", "imc-bdm-formplugin", new Object[0]), System.lineSeparator());
        label.setText(tips);
        Label labelap2 = this.getControl("labelap2");
        AwsFpyService awsFpyService = AwsFpyService.newInstance();
        String url = awsFpyService.getBaseUrl();
        String env = ResManager.loadKDString("正式环境", "MaintainTenantInfoPlugin_0", "imc-bdm-formplugin", new Object[0]);
        if (!url.contains(PRO_BASE_URL)) {
            env = ResManager.loadKDString("测试环境", "MaintainTenantInfoPlugin_1", "imc-bdm-formplugin", new Object[0]);
        }
        // The environment label and the URL are joined with no separator after "URL:".
        String tip2 = String.format("URL:%s%s", env, url);
        labelap2.setText(tip2);
        // Records are sorted by "order", which saveTenantInfo writes as 0, 1, 2, …, so the rows
        // come back in the order they were last saved.
        DynamicObject[] configAuths = BusinessDataServiceHelper.load("invsm_aws_auth_info", PropertieUtil.getAllPropertiesSplitByComma("invsm_aws_auth_info", true), null, "order asc");
        if (configAuths.length > 0){
            for (DynamicObject configAuth : configAuths) {
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("clientid",configAuth.getString("clientid"),index);
                this.getModel().setValue("clientsecret",configAuth.getString("clientsecret"),index);
                this.getModel().setValue("tenantname",configAuth.getString("tenantname"),index);
                this.getModel().setValue("tenantno",configAuth.getString("tenantno"),index);
                this.getModel().setValue("encryptkey",configAuth.getString("encryptkey"),index);
            }
        }else{
            // Fallback when nothing is stored yet. Passing true also pulls the configured fpy
            // credentials. That entry carries no tenantname or tenantno, so fastjson getString
            // yields null for those cells.
            JSONArray array = queryUsedTenantInfo(true);
            for (Object o : array) {
                int index = this.getModel().createNewEntryRow("entryentity");
                JSONObject configAuth = (JSONObject) o;
                this.getModel().setValue("clientid",configAuth.getString("clientid"),index);
                this.getModel().setValue("clientsecret",configAuth.getString("clientsecret"),index);
                this.getModel().setValue("tenantname",configAuth.getString("tenantname"),index);
                this.getModel().setValue("tenantno",configAuth.getString("tenantno"),index);
                this.getModel().setValue("encryptkey",configAuth.getString("encryptkey"),index);
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        // The click listener on btnok routes the OK button into click().
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "deleteentry":
                //校验使用过的租户信息不能被删除
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                int[] rows = entryGrid.getSelectRows();
                // With false only e-invoice accounts are read, so "used" means a client id stored
                // on a bdm_einvoice_account record that has all five fields filled.
                JSONArray array = queryUsedTenantInfo(false);
                Set<String> clientIdSet = array.stream().map(o -> (JSONObject) o).map(o->(o.getString("clientid"))).collect(Collectors.toSet());
                // The first selected row whose client id is in use throws. That cancels the whole
                // delete, so no selected row is removed, and the message gives the 1-based row
                // number.
                for (int row : rows) {
                    //校验租户是否被使用
                    Object clientId = this.getModel().getValue("clientid",row);
                    if (clientIdSet.contains(clientId)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%s行授权信息已被使用，不能被删除","MaintainTenantInfoPlugin_8","imc-bdm-formplugin",new Object[0]),row + 1));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds one de-duplicated list in which each entry is keyed by
     * clientid+clientsecret+encryptkey concatenated. Configured credentials are added first, so an
     * account with the same three values is skipped afterwards.
     */
    private JSONArray queryUsedTenantInfo(boolean isFirstAdd) {
        Map<String, String> map = ImcConfigUtil.getValue("dim_imc_config_fpy");
        JSONArray accountInfoArray = new JSONArray();
        HashSet<String> tenantInfoSet = new HashSet<>();
        if (isFirstAdd) {
            // 首次新增时，还需从发票云配置中获取租户信息
            queryFromInvsmConfig(map, accountInfoArray, tenantInfoSet);
        }
        queryFromAccountTenantInfo(accountInfoArray, tenantInfoSet);
        return accountInfoArray;
    }

    /**
     * An account is included only when all five fields are non-blank and its key has not been
     * seen. For example, two accounts with the same id, secret and key but different tenant names
     * give one entry, the first one loaded.
     */
    private void queryFromAccountTenantInfo(JSONArray accountInfoArray, HashSet<String> tenantInfoSet) {
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bdm_einvoice_account", PropertieUtil.getAllPropertiesSplitByComma("bdm_einvoice_account", true), null);
        for (DynamicObject account : accounts) {
            String accountClientId = account.getString("clientid");
            String accountSecret = account.getString("clientsecret");
            String accountTenantName = account.getString("tenantname");
            String accountEncryptKey = account.getString("encryptkey");
            String tenantNo = account.getString("tenantno");
            if (StringUtils.isNotBlank(accountClientId) && StringUtils.isNotBlank(accountSecret)
                    && StringUtils.isNotBlank(accountTenantName) && StringUtils.isNotBlank(accountEncryptKey) && StringUtils.isNotBlank(tenantNo)
                    && !tenantInfoSet.contains(accountClientId + accountSecret + accountEncryptKey)) {
                tenantInfoSet.add(accountClientId + accountSecret + accountEncryptKey);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("clientid", accountClientId);
                jsonObject.put("clientsecret", accountSecret);
                jsonObject.put("tenantname", accountTenantName);
                jsonObject.put("tenantno", tenantNo);
                jsonObject.put("encryptkey", accountEncryptKey);
                accountInfoArray.add(jsonObject);
            }
        }
    }

    private void queryFromInvsmConfig(Map<String, String> map, JSONArray accountInfoArray, HashSet<String> tenantInfoSet) {
        // Each value is looked up in the loaded config map under the first key, with the second
        // key as a fallback name.
        String clientId = ImcConfigUtil.getValue(map, "clientid", "dim_imc_config_fpy_clientid");
        String clientsecret = ImcConfigUtil.getValue(map, "clientsecret", "dim_imc_config_fpy_clientsecret");
        String encryptkey = ImcConfigUtil.getValue(map, "encryptkey", "dim_imc_config_fpy_encryptkey");
        List<AllEleQueryEpinfoDTO> allEleQueryEpinfoDTOS = null;
        try {
            // Used as a probe: the returned list is never read. If the call throws, the exception
            // is swallowed and the result stays null, so the configured credentials are left out
            // rather than failing the form.
            allEleQueryEpinfoDTOS = AllEleAuthHelper.queryActivedEpInfo(clientId);
        } catch (Exception e) {
            // 查询失败时不带出配置中的租户信息
        }
        // Null here covers both a failed query and a helper that returned null.
        if (null == allEleQueryEpinfoDTOS) {
            return;
        }
        // All three values must be non-blank. Tenant name and number are not available from
        // configuration and are not set.
        if (StringUtils.isNotBlank(clientId) && StringUtils.isNotBlank(clientsecret)
                && StringUtils.isNotBlank(encryptkey)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clientid", clientId);
            jsonObject.put("clientsecret", clientsecret);
            jsonObject.put("encryptkey", encryptkey);
            accountInfoArray.add(jsonObject);
            tenantInfoSet.add(clientId + clientsecret + encryptkey);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            String changetenant = (String) this.getView().getFormShowParameter().getCustomParam("changetenant");
            // Same switch as in afterCreateNewData: the change-tenant mode returns data, and the
            // normal mode persists it.
            if (StringUtils.isNotBlank(changetenant)) {
                updateAccountTenantInfo();
            } else {
                saveTenantInfo();
            }

        }
    }

    /**
     * Nothing is saved here. The selected row is returned to the parent together with the
     * primaryKeyValues the parent passed in, and the form closes.
     */
    private void updateAccountTenantInfo() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        // Zero or several selected rows are rejected, so exactly one row is returned.
        if (rows.length != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一条授权信息进行操作", "MaintainTenantInfoPlugin_6", "imc-bdm-formplugin", new Object[0]));
        }
        JSONObject tenantInfo = new JSONObject();
        DynamicObjectCollection items = this.getModel().getEntryEntity("entryentity");
        // The grid's selected index is used directly as the position in the model's entry
        // collection.
        DynamicObject item = items.get(rows[0]);
        String clientId = item.getString("clientid");
        String clientSecret = item.getString("clientsecret");
        String tenantName = item.getString("tenantname");
        String tenantNo = item.getString("tenantno");
        String encryptKey = item.getString("encryptkey");
        tenantInfo.put("clientid", clientId);
        tenantInfo.put("clientsecret", clientSecret);
        tenantInfo.put("tenantname", tenantName);
        tenantInfo.put("tenantno", tenantNo);
        tenantInfo.put("encryptkey", encryptKey);
        tenantInfo.put("primaryKeyValues", this.getView().getFormShowParameter().getCustomParam("primaryKeyValues"));
        this.getView().returnDataToParent(tenantInfo);
        this.getView().close();
    }

    /**
     * All rows are validated and built before any database change, so a bad row leaves the stored
     * records untouched. Tenant name and tenant number may be blank.
     */
    private void saveTenantInfo() {
        DynamicObjectCollection items = this.getModel().getEntryEntity("entryentity");
        List<DynamicObject> newAuthInfo = new ArrayList<>();
        int seq = 0;
        Set<String> clientIdSet = new HashSet<>();
        for (DynamicObject item : items) {
            DynamicObject authInfo = BusinessDataServiceHelper.newDynamicObject("invsm_aws_auth_info");
            String clientId = item.getString("clientid");
            String clientSecret = item.getString("clientsecret");
            String tenantName = item.getString("tenantname");
            String tenantNo = item.getString("tenantno");
            String encryptKey = item.getString("encryptkey");
            if (StringUtils.isBlank(clientId)) {
                // seq counts rows already accepted. Every earlier row either threw or incremented
                // it, so seq + 1 is this row's 1-based position.
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行clientId不能为空，请检查", "MaintainTenantInfoPlugin_3", "imc-bdm-formplugin", new Object[0]), seq + 1));
            }
            if (StringUtils.isBlank(clientSecret)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行clientSecret不能为空，请检查", "MaintainTenantInfoPlugin_4", "imc-bdm-formplugin", new Object[0]), seq + 1));
            }
            if (StringUtils.isBlank(encryptKey)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行encryptKey不能为空，请检查", "MaintainTenantInfoPlugin_5", "imc-bdm-formplugin", new Object[0]), seq + 1));
            }
            // Exact string match: if rows 1 and 3 share a client id, the error names row 3.
            if (clientIdSet.contains(clientId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行clientId重复，请检查", "MaintainTenantInfoPlugin_10", "imc-bdm-formplugin", new Object[0]), seq + 1));
            }
            clientIdSet.add(clientId);
            // 校验租户信息是否有效
            AllEleAuthHelper.queryActivedEpInfo(clientId);
            authInfo.set("tenantname", tenantName);
            authInfo.set("tenantno", tenantNo);
            authInfo.set("clientid", clientId);
            authInfo.set("clientsecret", clientSecret);
            authInfo.set("encryptkey", encryptKey);
            // Post-increment stores 0 for the first row, 1 for the second, and so on, which is the
            // sort key used when the form opens.
            authInfo.set("order", seq++);
            newAuthInfo.add(authInfo);
        }
        // The always-true condition 1 = 1 makes the delete remove every invsm_aws_auth_info
        // record.
        QFilter qFilter = new QFilter("1", "=", 1);
        // Delete and save share one transaction. On any failure it is marked for rollback, so the
        // old records are restored, and the error is rethrown to the user. An empty grid deletes
        // everything and saves nothing.
        try (final TXHandle h = TX.required()) {
            try {
                //先删除全部授权信息，再按顺序新增
                DeleteServiceHelper.delete("invsm_aws_auth_info", qFilter.toArray());
                ImcSaveServiceHelper.save(newAuthInfo);
            } catch (Throwable e1) {
                LOGGER.error(e1.getMessage(), e1);
                h.markRollback();
                throw e1;
            }
        }
        // The parent receives the plain string "success" rather than the saved data.
        this.getView().returnDataToParent("success");
        this.getView().close();
    }
}
