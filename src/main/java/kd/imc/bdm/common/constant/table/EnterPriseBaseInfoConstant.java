/*
 * Constants for the enterprise base info table. It holds the channel code lists for the issuing
 * channel and the company property enum, which maps int codes 1 and 2 to names. The lists come
 * from Arrays.asList, so they are fixed-size, and add or remove on these shared lists throws
 * UnsupportedOperationException.
 */
package kd.imc.bdm.common.constant.table;

import java.util.Arrays;
import java.util.List;

/**
 * 企业基础信息（bdm_enterprise_baseinfo）常量
 */
public class EnterPriseBaseInfoConstant {

    /**
     * 乐企开票通道：2 乐企直连，3 乐企联用
     */
    public static final List<String> LQPT_CHANNEL = Arrays.asList("2", "3");

    /**
     * 乐企直连开票通道
     */
    public static final List<String> LQPT_CHANNEL_DIRECT = Arrays.asList("2");

    /**
     * 企业性质（company_property）
     */
    public enum CompanyProperty {
        GENERAL(1, "一般纳税人"),
        SMALL_SCALE(2, "小规模纳税人");

        private final int code;
        private final String name;

        CompanyProperty(int code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * 编码对应的名称，未知编码为 null
         */
        public static String getPropertyNameMethod(int code) {
            for (CompanyProperty item : values()) {
                if (item.code == code) {
                    return item.name;
                }
            }
            return null;
        }

        /**
         * 名称对应的编码，未知名称为 0
         */
        public static int getPropertyCodeMethod(String name) {
            // A null name also returns 0, since equals is called on each constant's name. No
            // constant has code 0, so 0 always means no match.
            for (CompanyProperty item : values()) {
                if (item.name.equals(name)) {
                    return item.code;
                }
            }
            return 0;
        }
    }
}
