/*
 * Translates receiving-side invoice type base codes to issuing-side type codes through a fixed map
 * filled once at class load.
 */
package kd.imc.bdm.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 发票类型：收票的发票类型基础资料编码与开票的发票类型代码的对应
 */
public class InvoiceType {

    private static final Map<String, String> BASE_CODE_TO_TYPE_CODE = new HashMap<>();

    static {
        // 增值税电子普通发票、增值税电子专用发票、增值税普通发票、增值税专用发票、数电专票、数电普票
        BASE_CODE_TO_TYPE_CODE.put("1", "026");
        BASE_CODE_TO_TYPE_CODE.put("2", "028");
        BASE_CODE_TO_TYPE_CODE.put("3", "007");
        BASE_CODE_TO_TYPE_CODE.put("4", "004");
        BASE_CODE_TO_TYPE_CODE.put("26", "081");
        BASE_CODE_TO_TYPE_CODE.put("27", "082");
    }

    /**
     * 按发票类型基础资料编码取开票的发票类型代码，没有对应的为 null
     */
    public static String getInvoiceTypeCodeByBaseCode(String baseTypeNumber) {
        // A plain map lookup. "26" gives "081", while "5", null, or any code outside the six keys
        // gives null.
        return BASE_CODE_TO_TYPE_CODE.get(baseTypeNumber);
    }
}
