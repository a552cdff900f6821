// Stand-in for the message service (IMAC), served by host.RemoteServer. State under "remote":
// {"imac": {"taxNos": [...]}} (the enterprises the service serves); synced scan-to-invoice
// settings are kept under "imac"."qrkeys" by number. Answers {"errorCode", "errorMsg"}.
package host;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Every number is checked against the served list before any setting is stored, so a refused batch
 * leaves the stored settings unchanged.
 */
final class Imac {
    private Imac() {
    }

    /** Takes the settings of served tax numbers; refuses the whole batch if one is not served. */
    static Object syncQrKey(RemoteServer.Request request) {
        JSONObject imac = request.state.getJSONObject("imac");
        JSONArray taxNos = imac == null ? new JSONArray() : imac.getJSONArray("taxNos");
        JSONArray qrKeys = JSONArray.parseArray(request.body);
        for (Object k : qrKeys) {
            String taxNo = ((JSONObject) k).getString("eqinfotaxno");
            if (taxNos == null || !taxNos.contains(taxNo)) {
                return Map.of("errorCode", "2001", "errorMsg", "税号" + taxNo + "未开通消息服务");
            }
        }
        JSONObject stored = new JSONObject();
        for (Object k : qrKeys) {
            stored.put(((JSONObject) k).getString("number"), k);
        }
        imac.put("qrkeys", stored);
        return Map.of("errorCode", "0000", "errorMsg", "同步成功，共" + qrKeys.size() + "条");
    }
}
