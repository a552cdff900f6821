/*
 * Obtains an OAuth2 access token through the client-credentials grant, using a token endpoint
 * whose base URL and scope come from the mail parameter configuration. The tenant id becomes a
 * path segment, and the credentials and scope go in a form-encoded POST body. The token is read
 * from the JSON reply, and a missing URL setting, a non-200 status or an empty token ends in a
 * KDBizException.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * Outlook 邮箱（世纪互联）：OAuth2 客户端凭据取令牌，认证地址与 scope 取自参数配置
 */
public class SendMsgEmailOutLookService {

    private static final String CONFIG_TYPE = "mail";

    /**
     * 取访问令牌，失败时抛出异常（消息为认证服务给出的原因）
     */
    public static String getAccessTokenChina(String tenantId, String clientId, String clientSecret) throws IOException, InterruptedException {
        String url = ImcConfigUtil.getValue(CONFIG_TYPE, "outlook_oauth_url");
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("未配置邮箱认证地址。", "SendMsgEmailOutLookService_0", "imc-bdm-common", new Object[0]));
        }
        // Every form value is URL-encoded, and a missing scope setting becomes an empty value
        // instead of failing.
        String form = "grant_type=client_credentials&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret)
                + "&scope=" + encode(ImcConfigUtil.getValue(CONFIG_TYPE, "outlook_oauth_scope"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/" + encode(tenantId) + "/oauth2/v2.0/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
        // A new HttpClient with default settings is built on each call, and this request has no
        // timeout configured.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // A body that is not JSON makes this parse throw a fastjson exception, not a
        // KDBizException.
        JSONObject result = JSON.parseObject(response.body());
        String token = result == null ? null : result.getString("access_token");
        if (response.statusCode() != 200 || StringUtils.isBlank(token)) {
            // If the reply is JSON but has no error_description, the exception message is null.
            throw new KDBizException(result == null ? "HTTP " + response.statusCode() : result.getString("error_description"));
        }
        return token;
    }

    private static String encode(String value) {
        // Null becomes an empty string, so a missing id or secret produces an empty parameter
        // instead of a NullPointerException.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
