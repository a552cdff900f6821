package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.HttpUtil;

/**
 * 发票云授权服务
 */
public class ImcLicenseServiceHelper {

    private static final Log LOG = LogFactory.getLog(ImcLicenseServiceHelper.class);

    private static final String TOKEN_URL = "/base/oauth/token";

    /**
     * 取发票云访问令牌，失败时为 null
     */
    public static String getAccessToken(String url, String proxy, String clientId, String clientSecret) {
        JSONObject body = new JSONObject();
        body.put("client_id", clientId);
        body.put("client_secret", clientSecret);
        try {
            JSONObject result = JSONObject.parseObject(HttpUtil.doPostJson(url + TOKEN_URL, proxy, null, body.toJSONString()));
            if (ErrorType.SUCCESS.getCode().equals(result.getString("errcode"))) {
                return result.getJSONObject("data").getString("access_token");
            }
            LOG.info("获取发票云令牌失败：" + result.getString("description"));
        } catch (Exception e) {
            LOG.error("获取发票云令牌失败", e);
        }
        return null;
    }
}
