/*
 * Login state returned by the status check. Every field is a wrapper type, so any value the reply
 * omits stays null. Callers must null-check needAuth and etaxAccountType before unboxing, for
 * example before comparing etaxAccountType with -1.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电登录状态：etaxAccountType 为 -1 时未登录
 */
public class AllEleLoginResponseDTO {

    private Boolean needAuth;

    private Integer etaxAccountType;

    private String loginType;

    private String longLinkName;

    private String loginWebUrl;

    public Boolean getNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(Boolean needAuth) {
        this.needAuth = needAuth;
    }

    public Integer getEtaxAccountType() {
        return etaxAccountType;
    }

    public void setEtaxAccountType(Integer etaxAccountType) {
        this.etaxAccountType = etaxAccountType;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getLongLinkName() {
        return longLinkName;
    }

    public void setLongLinkName(String longLinkName) {
        this.longLinkName = longLinkName;
    }

    public String getLoginWebUrl() {
        return loginWebUrl;
    }

    public void setLoginWebUrl(String loginWebUrl) {
        this.loginWebUrl = loginWebUrl;
    }
}
