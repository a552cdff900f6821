/*
 * Code "1" means a fixed payee is appointed and "2" means the payee is typed in by hand. These
 * codes are the single characters the strategy stores.
 */
package kd.imc.bdm.common.enums;

/**
 * 收款人策略（开票策略中以单个字符存储）
 */
public enum PayeeStrategyEnum {

    APPOINT_PAYEE("1", "指定收款人"),
    PERSON_EDIT("2", "手工录入收款人");

    private final String code;

    private final String name;

    PayeeStrategyEnum(String code, String name) {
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
