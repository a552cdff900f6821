/*
 * Asks the remote tax-control service for a device's quota by posting {devNo} under a business
 * type through RequestUtils, with a fresh UUID as request id. The UKey path checks the error code
 * and parses the payload; the server path hands back the raw response.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 设备限额同步（税控系统云）
 */
public class SynchronizationQuotaHelper {

    /**
     * 税控盘、金税盘、UKey 的限额（二次签名）：{errcode, description, sjd}；服务失败时抛出 MsgException
     */
    public static JSONObject synEntityUKeyQuota(String devNo) {
        MsgResponse response = synQuota("SyncUKeyQuota", devNo);
        // Any code other than SUCCESS is raised with the service's message.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new MsgException(response.getErrorMsg());
        }
        return JSON.parseObject(response.getRespData());
    }

    /**
     * 联云服务器的限额：respData 为 [{invoiceType, limit}]
     */
    public static MsgResponse synLyServerQuota(String devNo) {
        // The error code is not checked here, so the caller must inspect it.
        return synQuota("SyncLyServerQuota", devNo);
    }

    private static MsgResponse synQuota(String bizType, String devNo) {
        JSONObject body = new JSONObject();
        body.put("devNo", devNo);
        return RequestUtils.doRequest(UUID.next(), bizType, body);
    }
}
