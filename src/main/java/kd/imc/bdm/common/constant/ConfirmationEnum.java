/*
 * Yes/no flag stored as "1" or "0". getByValue and getByDesc scan the constants in order and
 * return null when nothing matches. A null argument also returns null, because equals is called on
 * the constant's own field.
 */
package kd.imc.bdm.common.constant;

/**
 * 是/否
 */
public enum ConfirmationEnum {
    YES("1", "是"),
    NO("0", "否");

    private final String value;
    private final String desc;

    ConfirmationEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public static ConfirmationEnum getByValue(String value) {
        for (ConfirmationEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    public static ConfirmationEnum getByDesc(String desc) {
        for (ConfirmationEnum item : values()) {
            if (item.desc.equals(desc)) {
                return item;
            }
        }
        return null;
    }
}
