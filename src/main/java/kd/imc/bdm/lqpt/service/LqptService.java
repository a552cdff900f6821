/*
 * Posts the lock or unlock request to the address configured under bdm_lqpt and turns the reply
 * into an LqptResponse. A KDBizException is never passed on, so callers must check success()
 * rather than catch.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.RemoteService;
import kd.imc.bdm.lqpt.model.request.base.vehicle.VehicleCertificateLockUnlockRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.vehicle.VehicleCertificateLockUnlockResponse;

/**
 * 乐企平台服务
 */
public class LqptService {

    private static final Log LOGGER = LogFactory.getLog(LqptService.class);

    private static final String CONFIG_TYPE = "bdm_lqpt";

    /**
     * 机动车合格证锁定/解锁；调用失败时返回失败应答，不抛出
     */
    public LqptResponse send(VehicleCertificateLockUnlockRequest request) {
        try {
            MsgResponse response = RemoteService.post(RemoteService.baseUrl(CONFIG_TYPE), "/lqpt/vehicle/lockunlock", request);
            // Data is parsed only for the success code; any other code keeps it null.
            Object data = ErrorType.SUCCESS.getCode().equals(response.getErrorCode())
                    ? JSON.parseObject(response.getRespData(), VehicleCertificateLockUnlockResponse.class) : null;
            // This also logs when the code is success but respData parses to nothing, since
            // fastjson returns null for empty text.
            if (data == null) {
                LOGGER.error("乐企合格证锁定/解锁失败：" + response.getErrorMsg());
            }
            // The platform's own code is kept, so success() reflects the platform's answer even
            // when the data is null.
            return new LqptResponse(response.getErrorCode(), data);
        } catch (KDBizException e) {
            LOGGER.error("乐企合格证锁定/解锁失败：" + e.getMessage(), e);
            // A null code makes success() false. Only KDBizException is caught here; other runtime
            // exceptions still reach the caller.
            return new LqptResponse(null, null);
        }
    }
}
