/*
 * Mutable carrier for one tax bureau account to create or update, with one property per field on
 * the account edit form. The fields are lower-case like the form fields, but several accessors use
 * camel case: getTaxNo, getCityName and getLoginType. A bean-style mapper that reads getters
 * therefore sees the property names taxNo, cityName and loginType, not the field names.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 新增/修改电子税局账号（字段名同账号编辑界面的字段）
 */
public class AllEleAddOrUpdateAccountDTO {

    /**
     * Primitive int, so it reads as 0 when never set.
     */
    private int index;

    private String taxno;

    private String cityname;

    private String channeltype;

    private String account;

    private String isdefault;

    private String defaultbusiness;

    private String password;

    private String etaxroletype;

    /**
     * The field is the plural logintypes, while its accessors are the singular getLoginType and
     * setLoginType.
     */
    private String logintypes;

    private String appkey;

    private String appsecret;

    private String verifiedmobileno;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTaxNo() {
        return taxno;
    }

    public void setTaxNo(String taxno) {
        this.taxno = taxno;
    }

    public String getCityName() {
        return cityname;
    }

    public void setCityName(String cityname) {
        this.cityname = cityname;
    }

    public String getChanneltype() {
        return channeltype;
    }

    public void setChanneltype(String channeltype) {
        this.channeltype = channeltype;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getIsdefault() {
        return isdefault;
    }

    public void setIsdefault(String isdefault) {
        this.isdefault = isdefault;
    }

    public String getDefaultbusiness() {
        return defaultbusiness;
    }

    public void setDefaultbusiness(String defaultbusiness) {
        this.defaultbusiness = defaultbusiness;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEtaxroletype() {
        return etaxroletype;
    }

    public void setEtaxroletype(String etaxroletype) {
        this.etaxroletype = etaxroletype;
    }

    public String getLoginType() {
        return logintypes;
    }

    public void setLoginType(String logintypes) {
        this.logintypes = logintypes;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getAppsecret() {
        return appsecret;
    }

    public void setAppsecret(String appsecret) {
        this.appsecret = appsecret;
    }

    public String getVerifiedmobileno() {
        return verifiedmobileno;
    }

    public void setVerifiedmobileno(String verifiedmobileno) {
        this.verifiedmobileno = verifiedmobileno;
    }
}
