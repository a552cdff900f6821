/*
 * Client for the invoice cloud gateway. Each instance reads the dim_imc_config_fpy parameter map
 * once at construction and uses it for the base URL, the proxy and the tenant key; newInstance is
 * the only way to get one. getAccessToken builds on postAppJson, and both POST and GET turn
 * IOException into KDBizException. getAwsConfig maps a tenant's stored auth data to an
 * AwsConfigDTO.
 */
package kd.imc.bdm.common.service;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.AwsFpyConstant;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 发票云网关：地址与代理取自参数配置 dim_imc_config_fpy
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    /**
     * Snapshot of the parameter map; later config changes need a new instance.
     */
    private final Map<String, String> config;

    private AwsFpyService() {
        config = ImcConfigUtil.getValue("dim_imc_config_fpy");
    }

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    /**
     * 发票云地址，未配置时为 null
     */
    public String getBaseUrl() {
        return ImcConfigUtil.getValue(config, "url", "dim_imc_config_fpy_url");
    }

    /**
     * 用租户的 clientId、clientSecret 换取访问令牌，失败时抛出 KDBizException
     */
    public String getAccessToken(String clientId, String clientSecret) {
        JSONObject body = new JSONObject();
        body.put("client_id", clientId);
        body.put("client_secret", clientSecret);
        JSONObject result = postAppJson(getBaseUrl() + AwsFpyConstant.getUrl("access_token"), body.toJSONString());
        // Any errcode other than SUCCESS is raised with the gateway's description.
        if (!ErrorType.SUCCESS.getCode().equals(result.getString("errcode"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取发票云访问令牌失败：%s", "AwsFpyService_0", "imc-bdm-common"),
                    result.getString("description")));
        }
        return result.getJSONObject("data").getString("access_token");
    }

    /**
     * POST 报文到发票云，返回应答 JSON；发票云不可达时抛出 KDBizException
     */
    public JSONObject postAppJson(String url, String body) {
        try {
            // The proxy is read from the snapshot on each call.
            return JSON.parseObject(HttpUtil.doPostJson(url, ImcConfigUtil.getValue(config, "proxy", "dim_imc_config_fpy_proxy"), null, body));
        } catch (IOException e) {
            LOGGER.error("AwsFpyService post " + url + " fail", e);
            throw new KDBizException(String.format(ResManager.loadKDString("请求发票云失败：%s", "AwsFpyService_1", "imc-bdm-common"), e.getMessage()));
        }
    }

    /**
     * GET 发票云，返回应答 JSON；发票云不可达时抛出 KDBizException
     *
     * @param headers 附加请求头
     */
    public JSONObject getAppJson(String url, Map<String, String> headers) {
        try {
            return JSON.parseObject(HttpUtil.doGet(url, ImcConfigUtil.getValue(config, "proxy", "dim_imc_config_fpy_proxy"), headers));
        } catch (IOException e) {
            LOGGER.error("AwsFpyService get " + url + " fail", e);
            throw new KDBizException(String.format(ResManager.loadKDString("请求发票云失败：%s", "AwsFpyService_1", "imc-bdm-common"), e.getMessage()));
        }
    }

    /**
     * 发票云租户授权信息：参数配置中该键指定的租户（取维护的租户授权信息），未指定时取参数配置中的 client；都没有时为 null
     */
    public AwsConfigDTO getAwsConfig(String clientIdKey) {
        String clientId = ImcConfigUtil.getValue(config, clientIdKey);
        // With no client id under the key, the tenant comes from queryFiAwsConfig(null). Otherwise
        // the tenant is looked up by id, and an id missing from the returned map gives null.
        TenantAuthDTO tenant = clientId == null ? AllEleAuthHelper.queryFiAwsConfig(null) : AllEleAuthHelper.queryAwsAuthInfo(clientId).get(clientId);
        if (tenant == null) {
            return null;
        }
        AwsConfigDTO awsConfig = new AwsConfigDTO();
        awsConfig.setClientId(tenant.getClientId());
        awsConfig.setClientSecret(tenant.getClientSecret());
        // The tenant's encKey becomes the DTO's encryptKey.
        awsConfig.setEncryptKey(tenant.getEncKey());
        return awsConfig;
    }
}
