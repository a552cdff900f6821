/*
 * Unchecked exception carrying a message meant for the user, also kept as the exception message.
 */
package kd.imc.bdm.common.message.exception;

/**
 * 业务提示异常：携带给用户看的提示信息
 */
public class MsgException extends RuntimeException {

    private final String errorMsg;

    public MsgException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
