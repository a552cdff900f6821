// Stand-in for the outside services behind the e-invoice account jobs, served by host.RemoteServer.
// The tax platform "lqpt": vehicle-certificate lock/unlock, done once the drawer scanned the face
// QR code. State under "remote": {"vehicleCerts": [{"hgzbh", "nsrsbh", "locked"}],
// "scannedEwmids": [...]}. Answers are {"errorCode": "0000" or an error code, "errorMsg",
// "respData"}; what a call changed is shown as a seen line.
package host;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
}
