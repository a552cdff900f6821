/*
 * Enterprise qualification codes "0" to "2": one general kind and two tobacco kinds. getByCode and
 * getByName scan the constants in order and return null when nothing matches. A null argument also
 * gives null, because equals runs on the constant's field.
 */
package kd.imc.bdm.common.constant;

/**
 * 企业资质
 */
public enum EnterpriseQualificationEnum {
    NORMAL("0", "一般企业"),
    TOBACCO_PRODUCE("1", "烟草生产企业"),
    TOBACCO_WHOLESALE("2", "烟草批发企业");

    private final String code;
    private final String name;

    EnterpriseQualificationEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static EnterpriseQualificationEnum getByCode(String code) {
        for (EnterpriseQualificationEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    public static EnterpriseQualificationEnum getByName(String name) {
        for (EnterpriseQualificationEnum item : values()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
