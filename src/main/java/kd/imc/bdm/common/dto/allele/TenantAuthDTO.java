/*
 * Tenant credentials plus tenant number and name. AllEleAuthHelper treats a blank clientId as the
 * failure marker: a failed queryTenantInfo leaves it unset and fills errorMsg. Callers such as
 * queryQrCodeCreate, addAccountTenantInfo and saveAuthAndEpInfo test clientId before using the
 * rest.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 发票云租户授权信息；查询失败时 clientId 为空，errorMsg 为原因
 */
public class TenantAuthDTO {

    private String clientId;

    private String clientSecret;

    /**
     * Key that AllEleAuthHelper.post passes to AES128.ecbEncrypt when encrypting a request body.
     */
    private String encKey;

    private String tenantNo;

    private String tenantName;

    private String errorMsg;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncKey() {
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
