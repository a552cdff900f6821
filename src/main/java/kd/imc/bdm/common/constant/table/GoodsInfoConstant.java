/*
 * Constants for goods items: the tax classification codes of refined oil, the units allowed for
 * it, and the source type of a goods item's detail lines. The two arrays stay private and are
 * handed out only as copies.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票项（bdm_goods_info）常量
 */
public class GoodsInfoConstant {

    /**
     * 成品油的税收分类编码
     */
    private static final String[] PRODUCT_OIL_TAX_CODE = {"1070101010100000000", "1070101010200000000",
            "1070101020100000000", "1070101020200000000", "1070101030100000000", "1070101030200000000",
            "1070101040000000000", "1070101050000000000", "1070101060000000000", "1070101070000000000"};

    /**
     * 成品油允许的单位
     */
    private static final String[] OIL_UNIT = {"吨", "升"};

    /**
     * Returns a clone, so a caller changing elements of the returned array cannot alter the shared
     * constant seen by other callers.
     */
    public static String[] getProductOilTaxCode() {
        return PRODUCT_OIL_TAX_CODE.clone();
    }

    /**
     * Same copying rule as getProductOilTaxCode: each call returns a new array.
     */
    public static String[] getOilUnit() {
        return OIL_UNIT.clone();
    }

    /**
     * 开票项明细的来源类型
     */
    public enum SourceTypeEnum {
        MATERIAL("0", "物料"),
        MATERIAL_TYPE("1", "物料分类"),
        GOODS_NAME("2", "商品"),
        EXPENSE_ITEM("5", "费用项目");

        private final String code;

        private final String value;

        SourceTypeEnum(String code, String value) {
            this.code = code;
            this.value = value;
        }

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }

        /**
         * 按编码取来源类型，没有对应的为 null
         */
        public static SourceTypeEnum getValueByCode(String code) {
            // Codes "3" and "4" match no constant, so they return null, like any unknown or null
            // code.
            for (SourceTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }
}
