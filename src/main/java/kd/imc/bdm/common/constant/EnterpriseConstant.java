/*
 * Groups the enterprise code tables: auth channel, check type, issue channel and enterprise role.
 * Each enum implements CodeName, so its getByCode and getByName can hand off to the shared find
 * helper instead of repeating the loop. Every lookup returns null when no constant matches.
 */
package kd.imc.bdm.common.constant;

/**
 * 企业信息常量
 */
public class EnterpriseConstant {

    /**
     * Contract that lets find read either the code or the name of any enum here without knowing
     * its concrete type.
     */
    interface CodeName {
        String getCode();

        String getName();
    }

    /**
     * Scans the constants of the given enum class in declaration order and returns the first whose
     * name (byName true) or code (byName false) equals value. For example,
     * find(IssueChannelEnum.class, "3", false) returns LQPT_JOINT. A null value never matches,
     * since equals is called on the constant's string, so it yields null.
     */
    static <T extends Enum<T> & CodeName> T find(Class<T> type, String value, boolean byName) {
        for (T item : type.getEnumConstants()) {
            if ((byName ? item.getName() : item.getCode()).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 认证（收票、入账）税局通道
     */
    public enum AuthTypeEnum implements CodeName {
        /**
         * The codes are 1, 2 and 5, not a sequence, so they are not ordinals. NATURAL_SYSTEM_AUTH
         * has code "5" here but "2" in IssueChannelEnum, and TAX_DEVICE shares its name with
         * IssueChannelEnum; lookups only search within one enum, so the two never mix.
         */
        TAX_DEVICE("1", "税控设备"),
        ELE_TAX_BUREAU("2", "电子税务局"),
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

        public String getName() {
            return name;
        }

        public static AuthTypeEnum getByCode(String code) {
            return find(AuthTypeEnum.class, code, false);
        }

        public static AuthTypeEnum getByName(String name) {
            return find(AuthTypeEnum.class, name, true);
        }
    }

    /**
     * 查验方式
     */
    public enum CheckTypeEnum implements CodeName {
        NORMAL("1", "发票查验"),
        LQPT("2", "乐企查验");

        private final String code;
        private final String name;

        CheckTypeEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public static CheckTypeEnum getByCode(String code) {
            return find(CheckTypeEnum.class, code, false);
        }

        public static CheckTypeEnum getByName(String name) {
            return find(CheckTypeEnum.class, name, true);
        }
    }

    /**
     * 开票通道
     */
    public enum IssueChannelEnum implements CodeName {
        /**
         * The codes "2" and "3" are the ones EnterPriseBaseInfoConstant.LQPT_CHANNEL lists, and
         * "2" alone is LQPT_CHANNEL_DIRECT.
         */
        TAX_DEVICE("1", "税控设备"),
        NATURAL_SYSTEM_AUTH("2", "乐企直连"),
        LQPT_JOINT("3", "乐企联用");

        private final String code;
        private final String name;

        IssueChannelEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public static IssueChannelEnum getByCode(String code) {
            return find(IssueChannelEnum.class, code, false);
        }

        public static IssueChannelEnum getByName(String name) {
            return find(IssueChannelEnum.class, name, true);
        }
    }

    /**
     * 乐企企业角色
     */
    public enum EnterpriseRoleEnum implements CodeName {
        ACCESS_UNIT("1", "接入单位"),
        USER_UNIT("2", "使用单位");

        private final String code;
        private final String name;

        EnterpriseRoleEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public static EnterpriseRoleEnum getByCode(String code) {
            return find(EnterpriseRoleEnum.class, code, false);
        }

        public static EnterpriseRoleEnum getByName(String name) {
            return find(EnterpriseRoleEnum.class, name, true);
        }
    }
}
