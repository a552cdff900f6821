/*
 * Common answer of remote calls: a code, a message, and the payload as a JSON string that callers
 * parse themselves. Success means the code equals ErrorType.SUCCESS; valueOfSuccess builds such an
 * answer with no message.
 */
package kd.imc.bdm.common.message.model;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 接口返回
 */
public class MsgResponse {

    private String errorCode;

    private String errorMsg;

    /**
     * Raw JSON text whose shape depends on the call, for example an array for the company query.
     */
    private String respData;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }

    /**
     * 成功应答
     */
    public static MsgResponse valueOfSuccess(String respData) {
        MsgResponse response = new MsgResponse();
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        response.setRespData(respData);
        return response;
    }
}
