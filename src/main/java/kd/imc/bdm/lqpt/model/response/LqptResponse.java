/*
 * Pairs the platform's error code with the parsed business data. success() is true only when the
 * code equals the ErrorType.SUCCESS code, so a null code from a failed call counts as failure.
 */
package kd.imc.bdm.lqpt.model.response;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 乐企平台应答
 */
public class LqptResponse {

    private String errorCode;

    /**
     * 业务数据，类型随请求而定
     */
    private Object data;

    /**
     * LqptService passes null data whenever the call did not succeed.
     */
    public LqptResponse(String errorCode, Object data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public boolean success() {
        return ErrorType.SUCCESS.getCode().equals(errorCode);
    }

    public Object getData() {
        return data;
    }
}
