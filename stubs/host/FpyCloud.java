// Stand-in for the invoice-cloud gateway's services, served by host.RemoteServer. State under
// "remote": {"tenants": [{"clientId", "clientSecret", "encryptKey", "tenantNo", "tenantName",
// "taxNos": [...]}]}. Answers are {"errcode": "0000" or an error code, "description", "data"};
// bodies of signed-in calls come AES-encrypted (ECB, Base64) with the tenant's encrypt key.
package host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers the gateway's calls from the in-memory state that RemoteServer hands in, not from a
 * remote service. Sign-in keeps a random token under "tokens", and no code here ever drops that
 * token. A signed-in call finds its tenant by that token and decrypts the body with the tenant's
 * key before it checks the tax numbers.
 */
final class FpyCloud {
    private FpyCloud() {
    }

    static Map<String, Object> answer(String errcode, String description, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }

    static JSONObject tenantOf(JSONObject state, String clientId) {
        for (Object t : state.getJSONArray("tenants") == null ? new JSONArray() : state.getJSONArray("tenants")) {
            if (((JSONObject) t).getString("clientId").equals(clientId)) {
                return (JSONObject) t;
            }
        }
        return null;
    }

    /** The licence services (product numbers, permission sync) refuse: nothing here is licensed. */
    static Object licence(RemoteServer.Request request) {
        return answer("1403", "许可服务拒绝：未购买许可", null);
    }

    /** Sign-in: a token for a known client id with its secret. */
    static Object token(RemoteServer.Request request) {
        JSONObject body = request.json();
        JSONObject tenant = tenantOf(request.state, body.getString("client_id"));
        if (tenant == null || !tenant.getString("clientSecret").equals(body.getString("client_secret"))) {
            return answer("1001", "client_id 或 client_secret 错误", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject tokens = request.state.getJSONObject("tokens");
        if (tokens == null) {
            tokens = new JSONObject();
            request.state.put("tokens", tokens);
        }
        tokens.put(token, tenant.getString("clientId"));
        return answer("0000", "成功", new JSONObject(Map.of("access_token", token)));
    }

    /** The tenant of a signed-in call and its decrypted body, or an error answer. */
    static Object signedIn(RemoteServer.Request request) {
        JSONObject tokens = request.state.getJSONObject("tokens");
        String clientId = tokens == null ? null : tokens.getString(request.query.get("access_token"));
        JSONObject tenant = tenantOf(request.state, clientId);
        if (tenant == null) {
            return answer("1002", "access_token 无效", null);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(tenant.getString("encryptKey").getBytes(StandardCharsets.UTF_8), "AES"));
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(request.body.trim())), StandardCharsets.UTF_8);
            return new Object[]{tenant, JSON.parseObject(plain)};
        } catch (Exception e) {
            return answer("1003", "报文解密失败，请检查加密密钥", null);
        }
    }

    /** The tenant a tax number is active under, asked with that tenant's credentials. */
    static Object tenant(RemoteServer.Request request) {
        Object in = signedIn(request);
        if (in instanceof Map) {
            return in;
        }
        JSONObject tenant = (JSONObject) ((Object[]) in)[0];
        String taxNo = ((JSONObject) ((Object[]) in)[1]).getString("taxNo");
        if (!tenant.getJSONArray("taxNos").contains(taxNo)) {
            return answer("2001", "税号" + taxNo + "未在租户" + tenant.getString("tenantName") + "下开通", null);
        }
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("tenantNo", tenant.getString("tenantNo"));
        data.put("tenantName", tenant.getString("tenantName"));
        return answer("0000", "成功", data);
    }

    /** The tax numbers active under a client id. */
    static Object activedEps(RemoteServer.Request request) {
        JSONObject tenant = tenantOf(request.state, request.json().getString("client_id"));
        if (tenant == null) {
            return answer("2002", "租户授权信息无效：" + request.json().getString("client_id"), null);
        }
        JSONArray eps = new JSONArray();
        for (Object taxNo : tenant.getJSONArray("taxNos")) {
            eps.add(new JSONObject(Map.of("taxNo", taxNo)));
        }
        return answer("0000", "成功", eps);
    }

    /** A QR code for binding WeChat to the signed-in tenant, valid for one day. */
    static Object qrcode(RemoteServer.Request request) {
        Object in = signedIn(request);
        if (in instanceof Map) {
            return in;
        }
        JSONObject tenant = (JSONObject) ((Object[]) in)[0];
        String ticket = UUID.randomUUID().toString().replace("-", "");
        return answer("0000", "成功", new JSONObject(Map.of("imgUrl",
                RemoteServer.url() + "/allele/qrcode/img?tenantNo=" + tenant.getString("tenantNo") + "&ticket=" + ticket)));
    }

    /** A company's name, tax office and country, pushed by a signed-in tenant that has its tax number. */
    static Object updateCompany(RemoteServer.Request request) {
        Object in = signedIn(request);
        if (in instanceof Map) {
            return in;
        }
        JSONObject tenant = (JSONObject) ((Object[]) in)[0];
        for (Object c : ((JSONObject) ((Object[]) in)[1]).getJSONArray("companyInfos")) {
            String taxNo = ((JSONObject) c).getString("taxNo");
            if (!tenant.getJSONArray("taxNos").contains(taxNo)) {
                return answer("2001", "税号" + taxNo + "未在租户" + tenant.getString("tenantName") + "下开通", null);
            }
            Seen.add("cloud: company " + taxNo + " updated " + c);
        }
        return answer("0000", "成功", null);
    }
}
