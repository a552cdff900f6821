/*
 * Checks taxpayer identification numbers and mobile numbers with precompiled patterns, and
 * matches() requires the whole string to match.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * 格式校验
 */
public class RegexUtil {

    /**
     * 纳税人识别号：15、17、18 或 20 位的数字和字母
     */
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

    /**
     * The alternatives allow lengths of 15, 17, 18 or 20, so 16 or 19 characters fail.
     */
    private static final Pattern NSRSBH = Pattern.compile("[0-9A-Za-z]{15}|[0-9A-Za-z]{17,18}|[0-9A-Za-z]{20}");

    /**
     * 校验纳税人识别号
     *
     * @param taxNo     纳税人识别号
     * @param upperCase 为 true 时字母只能是大写
     */
    public static boolean isNsrsbh(String taxNo, boolean upperCase) {
        if (taxNo == null || !NSRSBH.matcher(taxNo).matches()) {
            return false;
        }
        // The pattern accepts lowercase letters, so the case rule is checked separately; any
        // lowercase letter fails when upperCase is true.
        return !upperCase || taxNo.equals(taxNo.toUpperCase());
    }

    /**
     * 是否为手机号
     */
    public static boolean isMobile(String mobile) {
        // Matches exactly eleven digits that start with 1 followed by a digit from 3 to 9.
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
