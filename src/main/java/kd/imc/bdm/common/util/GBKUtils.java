/*
 * Counts the bytes a string takes in GBK, where common Chinese characters take two bytes and ASCII
 * characters one.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

/**
 * GBK 编码长度
 */
public class GBKUtils {

    private static final Charset GBK = Charset.forName("GBK");

    /**
     * 字符串按 GBK 编码的字节数，null 为 0
     */
    public static int getGBKLength(String value) {
        return value == null ? 0 : value.getBytes(GBK).length;
    }
}
