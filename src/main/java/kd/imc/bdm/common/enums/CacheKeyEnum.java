/*
 * Each constant names a config type and a key in the parameter configuration. The two product
 * constants share the key "product_num" and differ only by type, so a lookup needs both parts.
 */
package kd.imc.bdm.common.enums;

/**
 * 参数配置（invsm_param_configuration）的类型与键
 */
public enum CacheKeyEnum {

    /**
     * 邮箱现代认证的租户
     */
    MAIL_AUTH_TENANT("mail", "mail_auth_tenant"),

    /**
     * 数电进度字段是否显示
     */
    ELE_SCHEDULE_CONFIG("ele_schedule", "show_ele_schedule"),

    /**
     * 开票产品编码
     */
    BDM_ISSUE_PRODUCT_NUM("bdm_issue_product", "product_num"),

    /**
     * 收票产品编码
     */
    BDM_RECEIVE_PRODUCT_NUM("bdm_receive_product", "product_num");

    private final String configType;
    private final String configKey;

    CacheKeyEnum(String configType, String configKey) {
        this.configType = configType;
        this.configKey = configKey;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
