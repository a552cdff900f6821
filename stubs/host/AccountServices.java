// Stand-in for the outside services behind the e-invoice account jobs, served by host.RemoteServer.
// The invoice cloud's e-tax accounts (signed in as a tenant of host.FpyCloud, answers as there):
// login/auth status, default account, asynchronous add/update with its result by batch, stored
// credentials, and the AI customer-service widget info. State under "remote": {"etaxAccounts":
// [{"taxNo", "account", "password", "loginType", "issueLogin", "receiveLogin", "authed",
// "etaxAccountType", "etaxRoleType", "appKey", "appSecret", "phoneNum"}]}, and "aiCustomer": true
// on a tenant that has the AI service.
// The tax platform "lqpt": vehicle-certificate lock/unlock, done once the drawer scanned the face
// QR code. State: {"vehicleCerts": [{"hgzbh", "nsrsbh", "locked"}], "scannedEwmids": [...]}.
// Answers are {"errorCode": "0000" or an error code, "errorMsg", "respData"}.
// What a call changed is shown as a seen line.
package host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class AccountServices {
    private AccountServices() {
    }

    private static JSONArray array(JSONObject state, String key) {
        return state.getJSONArray(key) == null ? new JSONArray() : state.getJSONArray(key);
    }

    private static Map<String, Object> lqpt(String errorCode, String errorMsg, Object respData) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorCode", errorCode);
        answer.put("errorMsg", errorMsg);
        answer.put("respData", respData == null ? null : JSON.toJSONString(respData));
        return answer;
    }

    /** Locks ("1") or unlocks ("2") the taxpayer's certificates; until the QR code is scanned it lists it. */
    static Object vehicleLockUnlock(RemoteServer.Request request) {
        JSONObject body = request.json();
        String taxNo = body.getString("nsrsbh");
        List<String> numbers = body.getJSONArray("hgzbhs") == null ? List.of() : body.getJSONArray("hgzbhs").toJavaList(String.class);
        if (numbers.isEmpty() || !"1".equals(body.getString("czlx")) && !"2".equals(body.getString("czlx"))) {
            return lqpt("3001", "合格证编号与操作类型不能为空", null);
        }
        Map<String, JSONObject> certs = new LinkedHashMap<>();
        for (Object c : array(request.state, "vehicleCerts")) {
            JSONObject cert = (JSONObject) c;
            if (taxNo != null && taxNo.equals(cert.getString("nsrsbh"))) {
                certs.put(cert.getString("hgzbh"), cert);
            }
        }
        for (String number : numbers) {
            if (!certs.containsKey(number)) {
                return lqpt("3002", "纳税人" + taxNo + "下不存在合格证" + number, null);
            }
        }
        JSONObject data = new JSONObject();
        if (!array(request.state, "scannedEwmids").contains(body.getString("ewmid"))) {
            data.put("ewmList", List.of(body.getString("ewmid")));
            return lqpt("0000", "待扫脸确认", data);
        }
        for (String number : numbers) {
            certs.get(number).put("locked", "1".equals(body.getString("czlx")));
        }
        Seen.add("lqpt: certificates " + numbers + ("1".equals(body.getString("czlx")) ? " locked" : " unlocked"));
        data.put("ewmList", List.of());
        return lqpt("0000", "成功", data);
    }

    /** The signed-in tenant's e-tax account, or null. */
    private static JSONObject etaxAccount(JSONObject state, JSONObject tenant, String account) {
        for (Object a : array(state, "etaxAccounts")) {
            JSONObject acc = (JSONObject) a;
            if (acc.getString("account").equals(account) && tenant.getJSONArray("taxNos").contains(acc.getString("taxNo"))) {
                return acc;
            }
        }
        return null;
    }

    private static Map<String, Object> noAccount(String account) {
        return FpyCloud.answer("3001", "电子税局账号" + account + "未在发票云维护", null);
    }

    /** Login status of an account on the issue ("1") or receive ("2") side; auth when asked. */
    static Object loginCheck(RemoteServer.Request request) {
        Object in = FpyCloud.signedIn(request);
        if (in instanceof Map) {
            return in;
        }
        JSONObject body = (JSONObject) ((Object[]) in)[1];
        JSONObject acc = etaxAccount(request.state, (JSONObject) ((Object[]) in)[0], body.getString("account"));
        if (acc == null) {
            return noAccount(body.getString("account"));
        }
        boolean loggedIn = acc.getBooleanValue("2".equals(body.getString("operationType")) ? "receiveLogin" : "issueLogin");
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        data.put("needAuth", body.getBooleanValue("checkAuth") && !acc.getBooleanValue("authed"));
        data.put("etaxAccountType", loggedIn ? acc.getInteger("etaxAccountType") : Integer.valueOf(-1));
        data.put("loginType", acc.getString("loginType"));
        data.put("longLinkName", "etax-" + acc.getString("account"));
        data.put("loginWebUrl", RemoteServer.url() + "/allele/login/page?account=" + acc.getString("account"));
        return FpyCloud.answer("0000", "成功", data);
    }

    /** Makes an account the default one for a business. */
    static Object setDefault(RemoteServer.Request request) {
        Object in = FpyCloud.signedIn(request);
        if (in instanceof Map) {
            return in;
        }
        JSONObject body = (JSONObject) ((Object[]) in)[1];
        JSONObject acc = etaxAccount(request.state, (JSONObject) ((Object[]) in)[0], body.getString("account"));
        if (acc == null) {
            return noAccount(body.getString("account"));
        }
        acc.put("defaultBusiness", body.getString("defaultBusiness"));
        Seen.add("cloud: default account " + body.getString("account") + " of " + body.getString("companyOuNo") + " for business " + body.getString("defaultBusiness"));
        return FpyCloud.answer("0000", "成功", null);
    }

    /** Takes accounts to add or update; each is done or refused, the result kept under a batch number. */
    static Object saveAccounts(RemoteServer.Request request) {
        Object in = FpyCloud.signedIn(request);
        if (in instanceof Map) {
            return in;
        }
        JSONObject tenant = (JSONObject) ((Object[]) in)[0];
        JSONArray results = new JSONArray();
        for (Object a : ((JSONObject) ((Object[]) in)[1]).getJSONArray("accounts")) {
            JSONObject dto = (JSONObject) a;
            if (!tenant.getJSONArray("taxNos").contains(dto.getString("taxNo"))) {
                return FpyCloud.answer("2001", "税号" + dto.getString("taxNo") + "未在租户" + tenant.getString("tenantName") + "下开通", null);
            }
            JSONObject result = new JSONObject(new LinkedHashMap<>());
            result.put("account", dto.getString("account"));
            String loginType = dto.getString("loginType");
            if ((loginType == null || loginType.isEmpty() || "1".equals(loginType)) && (dto.getString("password") == null || dto.getString("password").isEmpty())) {
                result.put("status", "-1");
                result.put("description", "密码登录的账号密码不能为空");
            } else {
                JSONObject acc = etaxAccount(request.state, tenant, dto.getString("account"));
                if (acc == null) {
                    acc = new JSONObject();
                    request.state.computeIfAbsent("etaxAccounts", k -> new JSONArray());
                    request.state.getJSONArray("etaxAccounts").add(acc);
                }
                acc.put("taxNo", dto.getString("taxNo"));
                acc.put("account", dto.getString("account"));
                acc.put("password", dto.getString("password"));
                acc.put("loginType", loginType);
                acc.put("appKey", dto.getString("appkey"));
                acc.put("appSecret", dto.getString("appsecret"));
                acc.put("phoneNum", dto.getString("verifiedmobileno"));
                result.put("status", "1");
                Seen.add("cloud: account " + dto.getString("account") + " of " + dto.getString("taxNo") + " saved");
            }
            results.add(result);
        }
        String batchNo = java.util.UUID.randomUUID().toString().replace("-", "");
        request.state.computeIfAbsent("batches", k -> new JSONObject());
        request.state.getJSONObject("batches").put(batchNo, results);
        return FpyCloud.answer("0000", "受理成功", Map.of("batchNo", batchNo));
    }

    /** The results of an add/update batch. */
    static Object saveResult(RemoteServer.Request request) {
        Object in = FpyCloud.signedIn(request);
        if (in instanceof Map) {
            return in;
        }
        String batchNo = ((JSONObject) ((Object[]) in)[1]).getString("batchNo");
        JSONObject batches = request.state.getJSONObject("batches");
        if (batches == null || !batches.containsKey(batchNo)) {
            return FpyCloud.answer("3002", "批次" + batchNo + "不存在", null);
        }
        return FpyCloud.answer("0000", "成功", batches.getJSONArray(batchNo));
    }

    /** The stored credentials of an account (GET); the password comes encrypted with the tenant's key. */
    static Object queryAccount(RemoteServer.Request request) throws Exception {
        JSONObject tokens = request.state.getJSONObject("tokens");
        JSONObject tenant = FpyCloud.tenantOf(request.state, tokens == null ? null : tokens.getString(request.query.get("access_token")));
        if (tenant == null) {
            return FpyCloud.answer("1002", "access_token 无效", null);
        }
        JSONObject acc = etaxAccount(request.state, tenant, request.query.get("loginAccountUid"));
        if (acc == null || !acc.getString("taxNo").equals(request.query.get("taxNo"))) {
            return noAccount(request.query.get("loginAccountUid"));
        }
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        for (String key : new String[]{"etaxRoleType", "loginType", "appKey", "appSecret", "phoneNum"}) {
            data.put(key, acc.getString(key));
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tenant.getString("encryptKey").getBytes(StandardCharsets.UTF_8), "AES"));
        data.put("etaxAccount", Base64.getEncoder().encodeToString(cipher.doFinal(
                JSON.toJSONString(Map.of("accountPasswd", acc.getString("password"))).getBytes(StandardCharsets.UTF_8))));
        return FpyCloud.answer("0000", "成功", data);
    }

    /** Takes the AI customer-service widget info of a user; a tenant without the service is refused. */
    static Object aiInfo(RemoteServer.Request request) {
        Object in = FpyCloud.signedIn(request);
        if (in instanceof Map) {
            return in;
        }
        JSONObject tenant = (JSONObject) ((Object[]) in)[0];
        JSONObject body = (JSONObject) ((Object[]) in)[1];
        if (!tenant.getBooleanValue("aiCustomer")) {
            return FpyCloud.answer("4001", "租户" + tenant.getString("tenantName") + "未开通智能客服", null);
        }
        Seen.add("cloud: AI widget info of " + body.getString("name") + " " + body);
        return FpyCloud.answer("0000", "成功", Map.of("chatUrl", RemoteServer.url() + "/ai/chat?key=" + body.getString("key")));
    }
}
