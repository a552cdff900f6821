/*
 * Builds the data map for the AI customer-service HTML control once the form has bound its data.
 * getAiCustomerServiceData first checks the organization's use_ai_customer parameter. It then
 * gathers app, caption, enterprise, user, language, edition, environment, sidebar and license
 * details into one JSON object. That object is encrypted and posted with an access token to the
 * AWS path named ai_send_info. The reply's data, together with the token, the encryption key, the
 * error code and an init event key, goes to ViewUtil.bindDataToHtml for the control
 * aicustomcontrolap.
 */
package kd.imc.bdm.formplugin.ai;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.bdm.common.constant.AwsFpyConstant;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.AES128;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MD5;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * AI 智能客服 form plugin
 */
public class ImcAiCustomerServicePlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(ImcAiCustomerServicePlugin.class);
    /**
     * The map built below is bound to the custom control with this key.
     */
    private static final String CUSTOM_CONTROL_KEY = "aicustomcontrolap";

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding, so the model's data entity is already loaded when
        // getAiCustomerServiceData reads its orgid field; an empty map is bound when the feature
        // is off or the call fails.
        ViewUtil.bindDataToHtml(this, getAiCustomerServiceData(), CUSTOM_CONTROL_KEY);
    }

    /**
     * Returns an empty map when the organization has switched the feature off. On any exception it
     * logs and returns whatever was filled so far, so loading the form never fails here.
     */
    private Map<String, Object> getAiCustomerServiceData() {
        Map<String, Object> param = new HashMap<>(8);
        try {
            // Defaults to the login organization. Only a sim_original_bill form that has an orgid
            // field overrides it with the bill's own organization, so the switch is then read for
            // the bill's org.
            long orgId = RequestContext.get().getOrgId();
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (dataEntity != null) {
                String formId = dataEntity.getDynamicObjectType().getName();
                if ("sim_original_bill".equals(formId)
                        && DynamicObjectUtil.checkDynamicObjectHasField(dataEntity, "orgid")) {
                    orgId = DynamicObjectUtil.getDynamicObjectLongValue(dataEntity.get("orgid"));
                }
            }
            Object useAiCustomer = SystemParameterHelper.getInvsmParameterValue(orgId, "use_ai_customer");
            // Only the value "0" disables the feature; null or any other value goes on to contact
            // the service.
            if ("0".equals(useAiCustomer)) {
                return param;
            }

            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            AwsConfigDTO awsConfig = awsFpyService.getAwsConfig("use_tenant_clientid");

            RequestContext requestContext = RequestContext.get();
            JSONObject requestAwsJson = new JSONObject();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            AppInfo appInfo = AppMetadataCache.getAppInfo(formShowParameter.getAppId());
            requestAwsJson.put("appName", appInfo.getName().getLocaleValue());
            String caption = formShowParameter.getCaption();
            // A blank caption in the show parameter falls back to the caption in the form
            // configuration.
            if (StringUtils.isBlank(caption)) {
                caption = formShowParameter.getFormConfig().getCaption().getLocaleValue();
            }
            requestAwsJson.put("caption", caption);

            // 获取企业名称、税号
            QFilter qFilter = new QFilter("authstate", "=", "1").and("servergroup",
                    "in", new String[] {PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo(),
                            PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo()});
            // Takes one permission row that is authorized (authstate 1) in either the issue or the
            // collect invoice service group. With no such row, taxNo and companyName are simply
            // left out of the request.
            DynamicObject permisson = QueryServiceHelper.queryOne("bdm_invoice_permission",
                    String.join(",", "epinfo.number", "epinfo.name"), qFilter.toArray());
            if (permisson != null) {
                requestAwsJson.put("taxNo", permisson.getString("epinfo.number"));
                requestAwsJson.put("companyName", permisson.getString("epinfo.name"));
            }

            // 获取姓名、电话、邮箱
            Map<String, Object> userInfo =
                    UserServiceHelper.getUserInfoByID(Long.parseLong(requestContext.getUserId()));
            requestAwsJson.put("name", userInfo.get("name"));
            requestAwsJson.put("phone", userInfo.get("phone"));
            requestAwsJson.put("email", userInfo.get("email"));
            // 当前语种
            requestAwsJson.put("language", requestContext.getLang().getLangTag());
            // 产品版本（星座、星河）判断
            Map<String, String> fpyCallbackConfig = ImcConfigUtil.getValue("fpyiv_conifg");
            // A non-empty fpyiv_conifg map marks the KDGALAXY edition; a null or empty one means
            // CONSTELLATION.
            if (fpyCallbackConfig != null && !fpyCallbackConfig.isEmpty()) {
                requestAwsJson.put("version", "KDGALAXY");
            } else {
                requestAwsJson.put("version", "CONSTELLATION");
            }
            // 部署环境
            requestAwsJson.put("env", ImcConfigUtil.getValue("aiCustomService", "env"));
            // 侧边栏展示方式
            String sidebar = ImcConfigUtil.getValue(ImcConfigUtil.getValue("sidebar"),
                    new String[] {"sidebar_open_mode", "open_mode"});
            // An empty sidebar mode is sent as "0". The key below is the MD5 of user id, tenant id
            // and account id joined with no separator, so it is stable for one user in one tenant
            // and account.
            requestAwsJson.put("sidebar",StringUtils.isEmpty(sidebar)?"0":sidebar);

            // 构建key（用户+租户+账套）
            requestAwsJson.put("key",
                    MD5.md5Hex(requestContext.getUserId() + requestContext.getTenantId() + requestContext.getAccountId()));

            // productNo defaults to an empty string. It is replaced by the productNo of the first
            // licensed product whose prodid matches the fixed id and whose type is "1"; a null or
            // empty product list leaves it empty.
            requestAwsJson.put("productNo", "");
            List<Map<String, String>> infos = LicenseServiceHelper.getProductInfos();
            if (CollectionUtils.isNotEmpty(infos)) {
                infos.stream().filter(info -> {
                    return "36084V9AIOE0".equals(info.get("prodid")) && "1".equals(info.get("type"));
                }).findFirst().ifPresent(info -> {
                    requestAwsJson.put("productNo", info.get("productNo"));
                });
            }
            // 发送数据至AWS
            String accessToken = awsFpyService.getAccessToken(awsConfig.getClientId(), awsConfig.getClientSecret());
            // The whole request JSON travels as a single AES-128 ECB ciphertext under the config's
            // encryptKey, with the access token in the query string, so the receiver must hold the
            // same key.
            JSONObject response = awsFpyService.postAppJson(awsFpyService.getBaseUrl()
                            + AwsFpyConstant.getUrl("ai_send_info") + "?access_token=" + accessToken,
                AES128.ecbEncrypt(requestAwsJson.toJSONString(), awsConfig.getEncryptKey()));
            if(LOGGER.isInfoEnabled()){
                LOGGER.info("智能客服返回参数:" + response);
            }
            // Only errcode "0000" merges the reply's data object into the map. A null, empty or
            // failing reply leaves just the four keys set below.
            if (response != null && !response.isEmpty()) {
                if ("0000".equals(response.getString("errcode"))) {
                    param.putAll(response.getJSONObject("data"));
                }
            }
            // These four keys are set whatever the reply, so the page always receives the token,
            // the encryption key and an init event; errCode is null when no reply came back.
            param.put("errCode", response == null ? null : response.getString("errcode"));
            param.put("eventKey", "init");
            param.put("accessToken", accessToken);
            param.put("customerKey", awsConfig.getEncryptKey());
        } catch (Exception e) {
            LOGGER.error("智能客服失败" + e.getMessage(), e);
        }
        return param;
    }
}
