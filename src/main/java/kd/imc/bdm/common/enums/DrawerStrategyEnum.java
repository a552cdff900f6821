/*
 * Code "1" means a fixed drawer is appointed and "2" means the drawer is typed in by hand. These
 * codes are the single characters the strategy stores.
 */
package kd.imc.bdm.common.enums;

/**
 * 开票人策略（开票策略中以单个字符存储）
 */
public enum DrawerStrategyEnum {

    APPOINT_DRAWER("1", "指定开票人"),
    PERSON_EDIT("2", "手工录入开票人");

    private final String code;

    private final String name;

    DrawerStrategyEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
