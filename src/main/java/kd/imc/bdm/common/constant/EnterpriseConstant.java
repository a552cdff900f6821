package kd.imc.bdm.common.constant;

/**
 * 企业信息常量
 */
public class EnterpriseConstant {

    /**
     * 认证（收票、入账）税局通道
     */
    public enum AuthTypeEnum {
        NATURAL_SYSTEM_AUTH("5", "乐企");

        private final String code;
        private final String name;

        AuthTypeEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }
    }
}
