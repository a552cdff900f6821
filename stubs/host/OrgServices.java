// Stand-in for the outside services the organisation forms reach, served by host.RemoteServer: CA
// issuing, the tax platform "lqpt" (connection test and init) and the company look-up by name.
// State under "remote": {"caCerts": {taxNo: {...}}, "lqptUnits": [{"leqiId", "secret", "taxNo"}],
// "companies": [{"name", "taxNo"}]}. Answers are {"errorCode": "0000" or an error code,
// "errorMsg", "respData"}; what a call changed is shown as a seen line.
package host;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class OrgServices {
    private OrgServices() {
    }

    private static Map<String, Object> answer(String errorCode, String errorMsg, Object respData) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorCode", errorCode);
        answer.put("errorMsg", errorMsg);
        answer.put("respData", respData == null ? null : JSON.toJSONString(respData));
        return answer;
    }

    private static JSONObject certs(RemoteServer.Request request) {
        if (request.state.getJSONObject("caCerts") == null) {
            request.state.put("caCerts", new JSONObject());
        }
        return request.state.getJSONObject("caCerts");
    }

    private static JSONObject issue(JSONObject cert) {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 2);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        cert.put("start", day.format(new java.util.Date()));
        cert.put("end", day.format(end.getTime()));
        return cert;
    }

    /** CA apply: one certificate a tax number, for a named enterprise with its legal person. */
    static Object caApply(RemoteServer.Request request) {
        JSONObject body = request.json();
        String taxNo = body.getString("taxNo");
        if (isBlank(body.getString("name")) || isBlank(taxNo) || isBlank(body.getString("legalPerson"))) {
            return answer("3002", "企业名称、税号、法人不能为空", null);
        }
        if (certs(request).containsKey(taxNo)) {
            return answer("3001", "税号" + taxNo + "已申请CA证书", null);
        }
        JSONObject cert = issue(body);
        certs(request).put(taxNo, cert);
        Seen.add("CA: certificate issued to " + taxNo + " " + cert);
        return answer("0000", "成功", cert);
    }

    /** CA renewal: the certificate of a tax number runs two more years from today. */
    static Object caUpdate(RemoteServer.Request request) {
        String taxNo = request.json().getString("taxNo");
        JSONObject cert = certs(request).getJSONObject(taxNo);
        if (cert == null) {
            return answer("3003", "税号" + taxNo + "未申请CA证书", null);
        }
        issue(cert);
        Seen.add("CA: certificate renewed for " + taxNo + " " + cert);
        return answer("0000", "成功", cert);
    }

    private static JSONObject unit(RemoteServer.Request request, String key, String value) {
        JSONArray units = request.state.getJSONArray("lqptUnits");
        for (Object u : units == null ? new JSONArray() : units) {
            if (value != null && value.equals(((JSONObject) u).getString(key))) {
                return (JSONObject) u;
            }
        }
        return null;
    }

    /** Connection test: the access unit's platform number and secret, the using unit's tax number. */
    static Object lqptTest(RemoteServer.Request request) {
        JSONObject body = request.json();
        JSONObject access = unit(request, "leqiId", body.getString("jrdwptbh"));
        if (access == null || !access.getString("secret").equals(body.getString("secret"))) {
            return answer("4001", "乐企平台编号或密钥错误", null);
        }
        JSONObject user = unit(request, "leqiId", body.getString("sydwptbh"));
        if (user == null || !user.getString("taxNo").equals(body.getString("nsrsbh"))) {
            return answer("4002", "输入的纳税人识别号/统一社会信用代码与登录的纳税人识别号/统一社会信用代码不一致。", null);
        }
        Seen.add("tax platform: connection tested for " + body.getString("nsrsbh"));
        return answer("0000", "成功", null);
    }

    /** Init: a taxpayer known to the platform gets its additional info (credit quota) set up. */
    static Object lqptInit(RemoteServer.Request request) {
        String taxNo = request.json().getString("nsrsbh");
        if (unit(request, "taxNo", taxNo) == null) {
            return answer("4003", "纳税人" + taxNo + "未在乐企平台登记", null);
        }
        Seen.add("tax platform: " + taxNo + " initialised as role " + request.json().getString("role"));
        return answer("0000", "成功", null);
    }

    /** Company look-up: the companies whose name contains the text asked. */
    static Object companies(RemoteServer.Request request) {
        String name = request.json().getString("name");
        JSONArray hits = new JSONArray();
        JSONArray companies = request.state.getJSONArray("companies");
        for (Object c : companies == null ? new JSONArray() : companies) {
            if (!isBlank(name) && ((JSONObject) c).getString("name").contains(name)) {
                hits.add(c);
            }
        }
        return answer("0000", "成功", hits);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
