/*
 * Pushes data to the IMAC message service by posting to a path under the base URL configured for
 * bdm_imac.
 */
package kd.imc.bdm.common.message.send;

import com.alibaba.fastjson.JSONArray;

import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.RemoteService;

/**
 * 向消息服务（IMAC）推送数据，地址取参数配置（bdm_imac，url）
 */
public class SendMsg2Imac {

    private static final String CONFIG_TYPE = "bdm_imac";

    /**
     * 同步扫码开票设置
     */
    public static MsgResponse syncQrKey(JSONArray qrKeys) {
        // The base URL is looked up again on each call.
        return RemoteService.post(RemoteService.baseUrl(CONFIG_TYPE), "/imac/qrkey/sync", qrKeys);
    }
}
