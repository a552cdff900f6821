/*
 * Request for the login and authorization status check. It carries the request path, the account,
 * an operation type, and whether authorization should be checked.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电登录状态查询请求
 */
public class AllEleLoginRequestDTO {

    /**
     * Both the field and its accessors keep the underscore, so a serializer that reads getters
     * emits request_path as the key.
     */
    private String request_path;

    private String account;

    private String operationType;

    /**
     * Primitive boolean, so it is false unless set. Its accessor is getCheckAuth rather than
     * isCheckAuth.
     */
    private boolean checkAuth;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public boolean getCheckAuth() {
        return checkAuth;
    }

    public void setCheckAuth(boolean checkAuth) {
        this.checkAuth = checkAuth;
    }
}
