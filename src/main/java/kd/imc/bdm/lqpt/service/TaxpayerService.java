/*
 * Makes two calls to the platform through RemoteService. Each builds a map body, posts it and
 * passes the reply to check, which turns any code other than success into a KDBizException
 * carrying the platform's message.
 */
package kd.imc.bdm.lqpt.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.RemoteService;
import kd.imc.bdm.lqpt.model.LqEpConfig;

/**
 * 乐企平台纳税人服务
 */
public class TaxpayerService {

    private static final String CONFIG_TYPE = "bdm_lqpt";

    /**
     * 乐企连通测试；使用单位以其接入单位的平台编号与密钥连接。失败时抛出 KDBizException
     *
     * @param accessEpInfoId 接入单位（bdm_enterprise_baseinfo）id，接入单位自身为 0
     */
    public void requestTest(LqEpConfig config, Long accessEpInfoId) {
        // Every field is first taken from the enterprise's own config.
        Map<String, Object> body = new HashMap<>(8);
        body.put("nsrsbh", config.getNsrsbh());
        body.put("jrdwptbh", config.getJrdwptbh());
        body.put("sydwptbh", config.getSydwptbh());
        body.put("secret", config.getLqSecret());
        body.put("issueChannel", config.getIssueChannel());
        // For a using unit, the access unit's leqiid and leqisecret overwrite the jrdwptbh and
        // secret put above, so this must run after them. A null or 0 id keeps the config's own
        // values.
        if (accessEpInfoId != null && accessEpInfoId != 0L) {
            DynamicObject accessUnit = BusinessDataServiceHelper.loadSingle(accessEpInfoId, "bdm_enterprise_baseinfo");
            body.put("jrdwptbh", accessUnit.getString("leqiid"));
            body.put("secret", accessUnit.getString("leqisecret"));
        }
        // A non-blank base URL in the config takes priority over the configured default.
        String baseUrl = StringUtils.isBlank(config.getBaseUrl()) ? RemoteService.baseUrl(CONFIG_TYPE) : config.getBaseUrl();
        check(RemoteService.post(baseUrl, "/lqpt/test", body));
    }

    /**
     * 初始化纳税人在乐企平台的附加信息（额度等）。失败时抛出 KDBizException
     */
    public void init(String taxNo, String enterpriseRole) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("nsrsbh", taxNo);
        body.put("role", enterpriseRole);
        check(RemoteService.post(RemoteService.baseUrl(CONFIG_TYPE), "/lqpt/init", body));
    }

    private static void check(MsgResponse response) {
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            // The platform's message becomes the exception text shown to the caller.
            throw new KDBizException(response.getErrorMsg());
        }
    }
}
