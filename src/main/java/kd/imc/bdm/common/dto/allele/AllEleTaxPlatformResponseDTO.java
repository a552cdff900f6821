/*
 * Carrier for the map of parameters handed back by the tax login page. The map is stored and
 * returned as given, not copied.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 税局登录页（bdm_tax_login）的返回：customParams 为打开时传入的参数
 */
public class AllEleTaxPlatformResponseDTO {

    private java.util.Map<String, Object> customParams;

    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(java.util.Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
