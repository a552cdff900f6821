/*
 * Holds a tenant's client id, client secret and encryption key. These are the same three
 * credentials TenantAuthDTO keeps as clientId, clientSecret and encKey, but without tenant number,
 * name or error text.
 */
package kd.imc.bdm.common.dto.aws;

/**
 * 发票云租户授权信息
 */
public class AwsConfigDTO {

    private String clientId;

    private String clientSecret;

    private String encryptKey;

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

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}
