// Stand-in for the device service (tax-control cloud), served by host.RemoteServer. State under
// "remote": {"ismc": {"cabinets": {"<type>": [{"name", "id"}]}, "devices": {"<device number>":
// {"active": "<status>", "sjd": {...quotas}, "limits": [{"invoiceType", "limit"}]}}}}.
// Answers {"errorCode", "errorMsg", "respData"}.
package host;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Every answer goes through ok, which puts the payload into respData as a JSON string, so callers
 * must parse respData a second time. A String payload is passed unchanged, so a device with no
 * limits gives an empty respData string. An unregistered device number gives errorCode 1001 with
 * no respData.
 */
final class Ismc {
    private Ismc() {
    }

    private static JSONObject part(RemoteServer.Request request, String key) {
        JSONObject ismc = request.state.getJSONObject("ismc");
        JSONObject part = ismc == null ? null : ismc.getJSONObject(key);
        return part == null ? new JSONObject() : part;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("errorCode", "0000");
        answer.put("respData", data instanceof String ? data : JSON.toJSONString(data));
        return answer;
    }

    /** The hosting cabinets of a type. */
    static Object cabinets(RemoteServer.Request request) {
        JSONArray list = part(request, "cabinets").getJSONArray(request.json().getString("type"));
        return ok(list == null ? new JSONArray() : list);
    }

    /** The activation status of each known device in the list sent. */
    static Object active(RemoteServer.Request request) {
        JSONArray result = new JSONArray();
        for (Object d : JSON.parseArray(request.body)) {
            String devNo = ((JSONObject) d).getString("equipmentno");
            JSONObject device = part(request, "devices").getJSONObject(devNo);
            if (device != null && device.containsKey("active")) {
                result.add(new JSONObject(Map.of("devno", devNo, "status", device.getString("active"))));
            }
        }
        return ok(result);
    }

    private static JSONObject device(RemoteServer.Request request) {
        return part(request, "devices").getJSONObject(request.json().getString("devNo"));
    }

    private static Object unknown(RemoteServer.Request request) {
        return Map.of("errorCode", "1001", "errorMsg", "设备" + request.json().getString("devNo") + "未在税控系统云注册");
    }

    /** The quotas read from a tax disk or key: errcode "0" with "sjd", else "1" with a description. */
    static Object ukeyQuota(RemoteServer.Request request) {
        JSONObject device = device(request);
        if (device == null) {
            return unknown(request);
        }
        JSONObject sjd = device.getJSONObject("sjd");
        return ok(sjd == null ? Map.of("errcode", "1", "description", "未读取到设备限额") : Map.of("errcode", "0", "sjd", sjd));
    }

    /** The quotas of a server device: [{invoiceType, limit}], empty when it has none. */
    static Object serverQuota(RemoteServer.Request request) {
        JSONObject device = device(request);
        if (device == null) {
            return unknown(request);
        }
        JSONArray limits = device.getJSONArray("limits");
        return ok(limits == null ? "" : limits);
    }
}
