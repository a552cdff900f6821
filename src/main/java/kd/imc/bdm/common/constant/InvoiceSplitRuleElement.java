package kd.imc.bdm.common.constant;

/**
 * 拆分规则：系统预置的默认规则
 */
public class InvoiceSplitRuleElement {

    /**
     * 默认规则的主键
     */
    public static final Long DEFAULT_RULE_ID = 1000000L;

    /**
     * 默认规则的名称
     */
    public static final String DEFAULT_RULE_NAME = "默认规则";
}
