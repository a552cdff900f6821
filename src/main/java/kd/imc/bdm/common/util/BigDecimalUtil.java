/*
 * Null-tolerant helpers that turn loose values into BigDecimal and test their sign.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * 数值工具
 */
public class BigDecimalUtil {

    /**
     * 转为 BigDecimal，空值为 0
     */
    public static BigDecimal transDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other types go through toString, so "12.50 " becomes 12.50 while "abc" throws
        // NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    /**
     * 是否为数字（可带符号和小数）
     */
    public static boolean isNumber(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            // Accepts anything the BigDecimal constructor parses, including exponent forms such as
            // "1e3".
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 是否小于 0
     */
    public static boolean lessZero(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    /**
     * 是否为 0（空值按 0）
     */
    public static boolean compareZero(BigDecimal value) {
        // signum ignores scale, so 0.00 counts as zero here, where equals(BigDecimal.ZERO) would
        // return false.
        return value == null || value.signum() == 0;
    }
}
