/*
 * Code "1" means a fixed reviewer is appointed and "2" means the reviewer is typed in by hand.
 * These codes are the single characters the strategy stores.
 */
package kd.imc.bdm.common.enums;

/**
 * 复核人策略（开票策略中以单个字符存储）
 */
public enum ReviewerStrategyEnum {

    APPOINT_REVIEWER("1", "指定复核人"),
    PERSON_EDIT("2", "手工录入复核人");

    private final String code;

    private final String name;

    ReviewerStrategyEnum(String code, String name) {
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
