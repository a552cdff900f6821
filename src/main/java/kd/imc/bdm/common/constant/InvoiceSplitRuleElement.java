/*
 * Constants for the preset default split rule, plus a map from each tips button key to the title
 * of its tips page.
 */
package kd.imc.bdm.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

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

    /**
     * 提示按钮对应的提示页标题
     */
    public static final Map<String, String> TIPS_NAME_MAP = new HashMap<>();

    static {
        // Titles are loaded through ResManager with a resource key and the imc-bdm-common module,
        // so they follow the user's language. The map is filled once when the class is loaded.
        TIPS_NAME_MAP.put("negativetips", ResManager.loadKDString("负数行处理说明", "InvoiceSplitRuleElement_0", "imc-bdm-common"));
        TIPS_NAME_MAP.put("mergetips", ResManager.loadKDString("合并规则说明", "InvoiceSplitRuleElement_1", "imc-bdm-common"));
        TIPS_NAME_MAP.put("taxamttips", ResManager.loadKDString("税额尾差处理说明", "InvoiceSplitRuleElement_2", "imc-bdm-common"));
    }
}
