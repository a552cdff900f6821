/*
 * Holds the conditions used to judge whether a pulled goods item duplicates an existing one.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 拉取开票项（bdm_get_goods_info）常量
 */
public class GetGoodsInfoConstant {

    /**
     * 判断开票项重复的条件：开票项（bdm_goods_info）的字段，以及在“重复判断依据”（repeat）中的编码
     */
    public enum RepeatConditionEnum {
        /**
         * Each constant pairs a goods item field with the code stored in the repeat setting. For
         * example, code "2" selects the taxrate field, and the codes run from 1 to 7 in
         * declaration order.
         */
        GOODS_NAME("name", "1"),
        TAX_RATE("taxrate", "2"),
        PRIVILEGE_FLAG("privilegeflag", "3"),
        PRIVILEGE_TYPE("privilegetype", "4"),
        SPECIFICATION("specifications", "5"),
        UNIT("unit", "6"),
        UNIT_PRICE("price", "7");

        private final String baseField;

        private final String code;

        RepeatConditionEnum(String baseField, String code) {
            this.baseField = baseField;
            this.code = code;
        }

        public String getBaseField() {
            return baseField;
        }

        public String getCode() {
            return code;
        }
    }
}
