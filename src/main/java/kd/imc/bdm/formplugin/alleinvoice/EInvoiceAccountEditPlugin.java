/*
 * Fills the account-entry form from the parameters its opener passes, and on save checks for
 * duplicates and hands the result back to the parent. Name and tax number are copied directly, and
 * a city name is turned into a city id. When an "item" JSON is present, the form edits an existing
 * entry: it copies the item's fields, asks the remote service for that account's login settings,
 * and locks the account. Without an item, the form adds a new entry, and `EnterpriseHelper`
 * decides whether the channel-"3" layout applies; both paths share `hideViewLQPT`. A new entry's
 * save is blocked when the account is already stored for that tax number, and a successful save
 * returns "success" to the parent and closes the form.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.AwsFpyConstant;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.AES128;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @ClassName EInvoiceAccountEditPlugin
 * @Description 电子账号编辑界面的动态表单插件
 */

public class EInvoiceAccountEditPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(EInvoiceAccountEditPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener supplies these parameters; this class reads the keys name, taxno, cityname
        // and item.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        model.setValue("name", customParams.get("name"));
        String taxNo = (String) customParams.get("taxno");
        model.setValue("taxno", taxNo);

        // The city name is looked up by exact name in bdm_tax_city_info; a blank name or no match
        // leaves the city field unset.
        String cityName = (String) customParams.get("cityname");
        if (StringUtils.isNotBlank(cityName)) {
            DynamicObject city = QueryServiceHelper.queryOne("bdm_tax_city_info", "id",
                    new QFilter("name", "=", cityName).toArray());
            if (city != null) {
                model.setValue("cityname", city.get("id"));
            }
        }

        String itemStr = (String) customParams.get("item");
        // Whether "item" is present separates editing from adding; `beforeDoOperation` uses the
        // same test to skip the duplicate check on edits.
        if (itemStr != null) {
            // 更新：自动获取电子税局账号参数
            Map<String,Object> item = (Map<String,Object>) SerializationUtils.fromJsonString(itemStr, Map.class);
            // In edit mode the layout follows the item's own channeltype rather than the
            // enterprise check, so only an item with channel "3" gets the restricted layout.
            hideViewLQPT(model, taxNo, "3".equals(item.get("channeltype")));
            model.setValue("channeltype",item.get("channeltype"));
            model.setValue("account",item.get("account"));
            model.setValue("isdefault",item.get("isdefault"));
            model.setValue("defaultbusiness",item.get("defaultbusiness"));
            // Each user entry is a map whose "fbasedataid" map holds the id; entries without one
            // are skipped, e.g. [{fbasedataid:{id:101}},{fbasedataid:null}] yields [101].
            List<Map<String,Object>> userList = (List<Map<String, Object>>) item.get("user");
            if (CollectionUtils.isNotEmpty(userList)) {
                List<Object> ids = new ArrayList<>(userList.size());
                for (Map<String, Object> userMap : userList) {
                    Map<String, Object> basedataIdMap = (Map<String, Object>) userMap.get("fbasedataid");
                    if (basedataIdMap != null && basedataIdMap.containsKey("id")) {
                        ids.add(basedataIdMap.get("id"));
                    }
                }
                model.setValue("user",ids.toArray());
            }
            // This fills the login fields the item does not carry (role, login type, app key and
            // secret, mobile number, password); if the query fails they stay empty.
            queryAccountFromRpa(taxNo,item);
            // The account is locked because it identifies the stored entry and was the key for the
            // remote query, and edits get no duplicate check on save.
            this.getView().setEnable(Boolean.FALSE, new String[]{"account"});
        } else {
            // 新增：按是否乐企自用通道调整界面
            hideViewLQPT(model,taxNo, EnterpriseHelper.isLqptSelfUseChannel(taxNo));
        }
    }

    /**
     * When lqpt is true, the channel is fixed to "3", default business is fixed to "1", drawer and
     * card type are shown, the login fields are hidden, and the account caption becomes the
     * drawer's ID number. When false, it only hides drawer and card type and re-enables or reshows
     * nothing.
     */
    private void hideViewLQPT(IDataModel model, String taxNo, boolean lqpt) {
        if (lqpt) {
            model.setValue("channeltype","3");
            this.getView().setEnable(Boolean.FALSE, new String[]{"channeltype"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"drawer","cardtype"});
            this.getView().setVisible(Boolean.FALSE,  new String[]{"password","etaxroletype","logintypes","appsecret"});

            model.setValue("defaultbusiness","1");
            this.getView().setEnable(Boolean.FALSE, new String[]{"defaultbusiness"});
            TextEdit control = this.getView().getControl("account");
            control.setCaption(new LocaleString(ResManager.loadKDString("开票人证件号", "EInvoiceAccountEditPlugin_1", "imc-bdm-formplugin")));
        }else {
            this.getView().setVisible(false, new String[]{"drawer","cardtype"});
        }
    }

    /**
     * Translates the etaxRoleType code returned by the account query into the code the
     * etaxroletype field uses; keys run "1" to "10", and any other code maps to null and clears
     * the field.
     */
    private static final ImmutableMap<String, String> QUERYROLE_2_APPLYROLE = new ImmutableMap.Builder<String, String>()
            .put("1", "09") .put("2", "03").put("3", "02").put("4", "01").put("5", "05")
            .put("6", "07").put("7", "08").put("8", "10").put("9", "11").put("10", "12").build();

    /**
     * The query URL carries the account, tax number, the request trace id as reqid, and an access
     * token fetched for that tax number, all as query parameters on the service's base URL.
     */
    private void queryAccountFromRpa(String taxno, Map<String, Object> item) {
        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            String url = awsFpyService.getBaseUrl() + AwsFpyConstant.getUrl("query_e_invoice_account") +
                    "?loginAccountUid=" + item.get("account") +
                    "&taxNo=" + taxno +
                    "&reqid=" + RequestContext.get().getTraceId() +
                    "&access_token=" + AllEleServiceHelper.getAwsAccessToken(taxno);
            JSONObject jsonObject = awsFpyService.getAppJson(url, new HashMap<>(1));
            LOGGER.info("查询电子税局账号信息：" + jsonObject.getString("errcode"));
            // Only a success errcode with non-empty data touches the model; any other reply leaves
            // the fields as the item set them.
            if (ErrorType.SUCCESS.getCode().equals(jsonObject.getString("errcode"))) {
                JSONObject data = jsonObject.getJSONObject("data");
                if (data != null && !data.isEmpty()) {
                    IDataModel model = this.getModel();
                    if (StringUtils.isNotBlank(data.getString("etaxRoleType"))) {
                        model.setValue("etaxroletype", QUERYROLE_2_APPLYROLE.get(data.getString("etaxRoleType")));
                    }
                    model.setValue("logintypes", data.getString("loginType"));
                    model.setValue("appkey", data.getString("appKey"));
                    model.setValue("appsecret", data.getString("appSecret"));
                    model.setValue("verifiedmobileno", data.getString("phoneNum"));
                    // 加密的税局账号信息
                    String etaxAccount = AES128.ECBDecrypt(data.getString("etaxAccount"),
                            AllEleServiceHelper.getAwsConfig(taxno).getEncryptKey());
                    JSONObject etaxAccountJson = JSON.parseObject(etaxAccount);
                    model.setValue("password", etaxAccountJson.getString("accountPasswd"));
                }
            }
        } catch (Exception e) {
            LOGGER.error("查询电子税局账号信息失败：" + e.getMessage(), e);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // Only the save operation is checked, and only for new entries, since an edit's account is
        // locked.
        if( "save".equals(operate.getOperateKey())){
            // 新增时判断电子税局账号是否重复
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String itemStr = (String) customParams.get("item");
            if (itemStr == null) {
                IDataModel model = this.getModel();
                String account = (String) model.getValue("account");
                String taxNo = (String) model.getValue("taxno");
                // A blank account skips the check; otherwise it looks for any stored record with
                // this tax number whose entry rows contain the same account.
                if (StringUtils.isNotBlank(account)) {
                    QFilter qFilter = new QFilter("taxno", "=", taxNo)
                            .and("entryentity.account", "=", account);
                    if (QueryServiceHelper.exists("bdm_einvoice_account", qFilter.toArray())) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("税号[%1$s]，电子税局账号:[%2$s]已存在。", "EInvoiceAccountEditPlugin_0", "imc-bdm-formplugin"), taxNo,account));
                        // Cancelling stops the save and keeps the form open with the tip shown.
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // After a failed save, or after any other operation, the form stays open; only a
        // successful save notifies the parent and closes it.
        if (afterDoOperationEventArgs.getOperationResult().isSuccess() && "save".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getView().returnDataToParent("success");
            this.getView().close();
        }
    }

}
