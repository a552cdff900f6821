/*
 * Calls the device service at the base URL configured under bdm_ismc, building the path from the
 * business type and the request id.
 */
package kd.imc.bdm.common.util;

import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.RemoteService;

/**
 * 税控系统云（设备服务）请求，地址取参数配置（bdm_ismc，url）
 */
public class RequestUtils {

    private static final String CONFIG_TYPE = "bdm_ismc";

    /**
     * 按业务类型调用设备服务
     */
    public static MsgResponse doRequest(String requestId, String bizType, Object body) {
        // Neither bizType nor requestId is URL-encoded, so characters such as & or spaces in them
        // change the request URL.
        return RemoteService.post(RemoteService.baseUrl(CONFIG_TYPE), "/ismc/" + bizType + "?requestId=" + requestId, body);
    }
}
