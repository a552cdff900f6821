/*
 * Resolves a service base URL from parameter configuration and posts JSON bodies to it, turning
 * the reply into a MsgResponse. Callers normally chain baseUrl and then post, and every failure
 * surfaces as a KDBizException with a localized message.
 */
package kd.imc.bdm.common.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 外部服务调用：地址取参数配置（类型，url），报文为 JSON，应答为 MsgResponse
 */
public class RemoteService {

    /**
     * 服务地址，未配置时抛出 KDBizException
     */
    public static String baseUrl(String configType) {
        String baseUrl = ImcConfigUtil.getValue(configType, "url");
        // Only null is rejected, so an empty configured value passes through and is joined to the
        // path unchanged.
        if (baseUrl == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未配置服务地址：%s", "RemoteService_0",
                    "imc-bdm-common"), configType));
        }
        return baseUrl;
    }

    /**
     * 调用服务，网络或应答异常时抛出 KDBizException
     */
    public static MsgResponse post(String baseUrl, String path, Object body) {
        try {
            // The path is appended as is, so it must carry its own leading slash; no proxy and no
            // extra headers are passed.
            return JSONObject.parseObject(HttpUtil.doPostJson(baseUrl + path, null, null, JSONObject.toJSONString(body)),
                    MsgResponse.class);
        } catch (Exception e) {
            // Any exception is caught here, including non-2xx IOExceptions and JSON parse
            // failures, and only its message text reaches the caller.
            throw new KDBizException(String.format(ResManager.loadKDString("服务调用失败：%s", "RemoteService_1",
                    "imc-bdm-common"), e.getMessage()));
        }
    }
}
