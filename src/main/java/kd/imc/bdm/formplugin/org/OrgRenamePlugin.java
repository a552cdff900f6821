/*
 * Renames the enterprise whose id arrives in the show parameters and sends the new name to an
 * external service. afterCreateNewData fills oldname from the epname parameter. Clicking btnok
 * checks newname, writes it to the bdm_enterprise_baseinfo name, adds the old name and effective
 * date as a usednameentry row, and saves. It then calls syncCompanyInfoToAWS, returns "refresh" to
 * the parent and closes the form. Sync problems are only logged, so the saved rename stands.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.util.AES128;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 组织名称变更
 */
public class OrgRenamePlugin extends AbstractFormPlugin {

    private static Log LOG = LogFactory.getLog(OrgRenamePlugin.class);

    private static final String KEY_SAVE = "btnok";

    /**
     * Appended to the configured url; the access token is then added as a query parameter.
     */
    private static final String RENAME_ORG_URL = "/m3/bill/firmament/auth/update/company";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String oldName = (String) customParams.get("epname");
        // oldname comes from the caller's epname parameter, not from the stored record, so the
        // history row records whatever the caller passed.
        this.getModel().setValue("oldname", oldName);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(KEY_SAVE);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (KEY_SAVE.equals(control.getKey())) {
            changeTaxName();
        }
    }

    private void changeTaxName() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing id shows a tip for CommonConstant.SHOW_TIPNOTIFICATION_TIME and stops before
        // anything is loaded.
        if (null == customParams.get("id")) {
            this.getView().showTipNotification(ResManager.loadKDString("组织不存在", "OrgEditPlugin_1", "imc-bdm-formplugin", new Object[0]),CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        Long id = Long.valueOf(customParams.get("id").toString());

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", new QFilter("id", "=", id).toArray());
        String oldName = (String) this.getModel().getValue("oldname");
        String newName = (String) this.getModel().getValue("newname");
        Date effectiveDate = (Date) this.getModel().getValue("effective_date");

        // Both checks run before the loaded record is changed, so an empty new name, or one equal
        // to the old name, stops without saving.
        if (StringUtils.isEmpty(newName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("企业名称（变更后）不能为空。", "OrgEditPlugin_43", "imc-bdm-formplugin", new Object[0]));
            return;
        }

        if (StringUtils.equals(oldName,newName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("企业名称（变更前）和企业名称（变更后）一致，请检查后再进行企业更名。", "OrgEditPlugin_44", "imc-bdm-formplugin", new Object[0]));
            return;
        }

        dynamicObject.set("name",newName);

        // Each rename adds one history row; renaming A to B and then B to C leaves rows for A and
        // B.
        DynamicObjectCollection usedNameEntryCollection = dynamicObject.getDynamicObjectCollection("usednameentry");
        DynamicObject usedNameEntry = usedNameEntryCollection.addNew();
        usedNameEntry.set("used_name",oldName);
        usedNameEntry.set("used_name_date",effectiveDate);

        // Saving comes before the sync, so a failed sync leaves the rename in place.
        ImcSaveServiceHelper.save(dynamicObject);

        syncCompanyInfoToAWS(dynamicObject);

        this.getView().returnDataToParent("refresh");
        this.getView().close();
    }

    /**
     * Reads url, proxy, client id, client secret and encryption key from the dim_imc_config_fpy
     * configuration and gets an access token. It then posts {"companyInfos":[{taxNo, companyName,
     * taxCityName, countryArea}]}, encrypted with AES128.ecbEncrypt, to url plus RENAME_ORG_URL.
     * Each failure path logs and returns; nothing is thrown back to changeTaxName.
     */
    private void syncCompanyInfoToAWS(DynamicObject dynamicObject) {
        // 1.查询鉴权需要的配置参数
        Map<String, String> map = ImcConfigUtil.getValue("dim_imc_config_fpy");

        // url与proxy为公用
        String url = ImcConfigUtil.getValue(map, new String[] {"url", "dim_imc_config_fpy_url"});
        String proxy = ImcConfigUtil.getValue(map, new String[] {"proxy", "dim_imc_config_fpy_proxy"});

        String clientId = ImcConfigUtil.getValue(map, new String[] {"clientid", "dim_imc_config_fpy_clientid"});
        String clientsecret =
            ImcConfigUtil.getValue(map, new String[] {"clientsecret", "dim_imc_config_fpy_clientsecret"});
        String encryptkey = ImcConfigUtil.getValue(map, new String[] {"encryptkey", "dim_imc_config_fpy_encryptkey"});
        // 记录配置参数日志
        LOG.info("配置参数: url={}, proxy={}, clientId={}", url, proxy, clientId);
        // 2.获取访问令牌
        String token = ImcLicenseServiceHelper.getAccessToken(url, proxy, clientId, clientsecret);
        LOG.info("获取访问令牌: {}", StringUtils.isEmpty(token) ? "失败" : "成功");
        // Without a token the request is skipped, and only the log line above records it.
        if (! StringUtils.isEmpty(token)) {
            // 3.构建请求数据,进行加密
            if (StringUtils.isBlank(encryptkey)) {
                LOG.info("同步企业更名失败失败加密错误");
                return;
            }
            JSONObject requestJson = new JSONObject();
            JSONArray companyInfos = new JSONArray();
            JSONObject companyInfo = new JSONObject();

            companyInfo.put("taxNo", dynamicObject.getString("number")); // 纳税人识别号
            companyInfo.put("companyName", dynamicObject.getString("name")); // 纳税人名称
            // Missing references send empty strings, so every field is always present.
            if (dynamicObject.getDynamicObject("tax_city") != null) {
                companyInfo.put("taxCityName", dynamicObject.getDynamicObject("tax_city").getString("name")); // 纳税人所属地
            } else {
                companyInfo.put("taxCityName", "");
            }

            // 获取国别地区二字码
            if (dynamicObject.getDynamicObject("country_area") != null) {
                // The country's number is used to look up bd_country, and its twocountrycode is
                // what gets sent.
                String number = ((DynamicObject) dynamicObject.get("country_area")).getString("number");
                DynamicObject country = BusinessDataServiceHelper.loadSingle("bd_country",
                    new QFilter("number", "=", number).toArray());
                String twocountrycode = country.getString("twocountrycode");
                companyInfo.put("countryArea", twocountrycode);
            } else {
                companyInfo.put("countryArea", "");
            }

            companyInfos.add(companyInfo);
            requestJson.put("companyInfos", companyInfos);
            LOG.info("构建的请求 JSON 内容: {}", requestJson.toJSONString());
            String content = null;
            try {
                // An encryption exception leaves content null, and the empty check below then
                // stops the sync.
                content = AES128.ecbEncrypt(requestJson.toJSONString(), encryptkey);
            } catch (Exception e) {
                LOG.info("requestJson加密超时" + e.getMessage(), e);
            }
            LOG.info("加密后的数据内容: {}", content);
            if (StringUtils.isEmpty(content)) {
                LOG.info("同步企业更名失败加密错误");
                return;
            }
            // Only this full URL carries the token; the log line below prints the URL without it.
            String countUrl = url + RENAME_ORG_URL + "?access_token=" + token;
            LOG.info("准备调用的 URL: {}", url + RENAME_ORG_URL);
            // 调用URL
            String result = "";
            // In unit tests no HTTP call is made and the result stays empty.
            if (UnitTestHelper.isUnitTest()) {
                result = "";
            }
            else {
                try {
                    // An IOException is only logged; result stays "" and is logged as the
                    // response.
                    result = HttpUtil.doPostJson(countUrl, proxy, null, content);
                } catch (IOException e) {
                    LOG.info("同步企业更名超时" + e.getMessage(), e);
                }
            }
            LOG.info("同步企业更名接口返回结果: {}", result);
        }
    }

}
