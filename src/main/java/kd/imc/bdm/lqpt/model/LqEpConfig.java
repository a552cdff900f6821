/*
 * A mutable bean holding one enterprise's connection settings. TaxpayerService.requestTest copies
 * every field into the test request body, and uses baseUrl only when it is not blank.
 */
package kd.imc.bdm.lqpt.model;

/**
 * 乐企企业配置
 */
public class LqEpConfig {

    /**
     * 纳税人识别号
     */
    private String nsrsbh;

    /**
     * 接入单位平台编号
     */
    private String jrdwptbh;

    /**
     * 使用单位平台编号
     */
    private String sydwptbh;

    /**
     * Sent as "secret"; it is replaced by the access unit's secret when the enterprise connects
     * through an access unit.
     */
    private String lqSecret;

    /**
     * A blank value means the address configured under bdm_lqpt is used instead.
     */
    private String baseUrl;

    /**
     * Sent unchanged as "issueChannel" in the test body.
     */
    private String issueChannel;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getJrdwptbh() {
        return jrdwptbh;
    }

    public void setJrdwptbh(String jrdwptbh) {
        this.jrdwptbh = jrdwptbh;
    }

    public String getSydwptbh() {
        return sydwptbh;
    }

    public void setSydwptbh(String sydwptbh) {
        this.sydwptbh = sydwptbh;
    }

    public String getLqSecret() {
        return lqSecret;
    }

    public void setLqSecret(String lqSecret) {
        this.lqSecret = lqSecret;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getIssueChannel() {
        return issueChannel;
    }

    public void setIssueChannel(String issueChannel) {
        this.issueChannel = issueChannel;
    }
}
