/*
 * Obtains an open-platform access token by posting app credentials as JSON to
 * /kapi/oauth2/getToken.
 */
package kd.imc.bdm.common.message.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.HttpUtil;

/**
 * 开放平台访问令牌
 */
public class IsmcToken {

    private static final Log LOGGER = LogFactory.getLog(IsmcToken.class);

    /**
     * 以第三方应用身份登录开放平台，返回访问令牌，失败时为 null
     *
     * @param proxy 代理（host:port），为空时按系统设置
     */
    public static String login(String domain, String proxy, String appId, String appSecret, String accountId, String user) {
        JSONObject body = new JSONObject();
        body.put("appId", appId);
        body.put("appSecret", appSecret);
        body.put("accountId", accountId);
        body.put("user", user);
        try {
            JSONObject result = JSONObject.parseObject(HttpUtil.doPostJson(domain + "/kapi/oauth2/getToken", proxy, null, body.toJSONString()));
            // Only an answer with success true yields a token, read from data.access_token.
            if (result != null && result.getBooleanValue("success")) {
                return result.getJSONObject("data").getString("access_token");
            }
            // A failed answer is logged at info level and ends in null, the same as an exception.
            LOGGER.info("获取开放平台令牌失败：" + (result == null ? "" : result.getString("message")));
        } catch (Exception e) {
            // Any exception, including a body that is not JSON, is logged and ends in null instead
            // of propagating.
            LOGGER.error("获取开放平台令牌失败", e);
        }
        return null;
    }
}
