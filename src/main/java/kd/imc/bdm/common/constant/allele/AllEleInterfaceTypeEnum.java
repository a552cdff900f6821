/*
 * Each constant carries a request path that callers append to the invoice cloud base URL. Only the
 * login check path is defined.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * 发票云数电接口（请求路径拼在发票云地址之后）
 */
public enum AllEleInterfaceTypeEnum {

    /**
     * 登录、授权状态查询
     */
    LOGIN_CHECK("/allele/login/check");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
