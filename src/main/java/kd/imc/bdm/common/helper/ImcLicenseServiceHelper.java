/*
 * Calls the invoice cloud's token and license endpoints. getAccessToken posts client credentials
 * through HttpUtil to a caller-given base URL, optionally via proxy. getProductNum and
 * syncPermssion2Aws post to paths under AwsFpyService's base URL. Rejections come back as null, an
 * empty string or an error message rather than as exceptions, so callers must check results.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.service.AwsFpyService;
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
            // The fixed token path is appended to the caller's base URL, and no extra headers are
            // sent (null).
            JSONObject result = JSONObject.parseObject(HttpUtil.doPostJson(url + TOKEN_URL, proxy, null, body.toJSONString()));
            if (ErrorType.SUCCESS.getCode().equals(result.getString("errcode"))) {
                return result.getJSONObject("data").getString("access_token");
            }
            // A non-success errcode is logged at info level and ends in null, the same as an
            // exception.
            LOG.info("获取发票云令牌失败：" + result.getString("description"));
        } catch (Exception e) {
            LOG.error("获取发票云令牌失败", e);
        }
        return null;
    }

    /**
     * 发票云许可服务上的产品编码，没有或取不到时为空串
     *
     * @param issue true 开票产品，false 收票产品
     */
    public static String getProductNum(boolean issue) {
        JSONObject body = new JSONObject();
        // A rejected call makes postLicense return null, and a successful answer without data also
        // yields an empty string.
        body.put("productType", issue ? "issue" : "receive");
        JSONObject result = postLicense("/license/product/num", body);
        return result == null || result.getJSONObject("data") == null ? "" : result.getJSONObject("data").getString("productNum");
    }

    /**
     * 把许可授权记录同步到发票云许可服务，返回错误信息，成功时为空串
     *
     * @param op 0 授权，1 取消授权
     */
    public static String syncPermssion2Aws(DynamicObject[] permissions, String op) {
        JSONArray items = new JSONArray();
        for (DynamicObject permission : permissions) {
            JSONObject item = new JSONObject();
            // epinfo.number reads the tax number through the epinfo reference, so the permissions
            // must be loaded with that property.
            item.put("taxNo", permission.getString("epinfo.number"));
            item.put("serverGroup", permission.getString("servergroup"));
            items.add(item);
        }
        JSONObject body = new JSONObject();
        body.put("op", op);
        body.put("permissions", items);
        try {
            JSONObject result = AwsFpyService.newInstance().postAppJson(AwsFpyService.newInstance().getBaseUrl() + "/license/permission/sync", body.toJSONString());
            // Unlike postLicense, a rejection returns the service's description as the error text,
            // which is null when the answer has none.
            return ErrorType.SUCCESS.getCode().equals(result.getString("errcode")) ? "" : result.getString("description");
        } catch (KDBizException e) {
            // Only business exceptions are turned into a returned message; other exception types
            // are not caught here.
            return e.getMessage();
        }
    }

    /**
     * Returns the whole answer only when errcode is success; a rejection or a business exception
     * is logged and becomes null.
     */
    private static JSONObject postLicense(String path, JSONObject body) {
        try {
            JSONObject result = AwsFpyService.newInstance().postAppJson(AwsFpyService.newInstance().getBaseUrl() + path, body.toJSONString());
            if (ErrorType.SUCCESS.getCode().equals(result.getString("errcode"))) {
                return result;
            }
            LOG.info("发票云许可服务拒绝：" + result.getString("description"));
        } catch (KDBizException e) {
            LOG.error("发票云许可服务不可用", e);
        }
        return null;
    }
}
