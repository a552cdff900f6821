/*
 * Result codes compared against the errorCode or errcode of remote answers; only success is
 * defined.
 */
package kd.imc.bdm.common.message.constant;

/**
 * 接口返回码
 */
public enum ErrorType {
    SUCCESS("0000");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
