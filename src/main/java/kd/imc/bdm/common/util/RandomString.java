/*
 * Generates random strings using SecureRandom, from either digits alone or lowercase letters and
 * digits.
 */
package kd.imc.bdm.common.util;

import java.security.SecureRandom;

/**
 * 随机串
 */
public class RandomString {

    private static final String DIGITS = "0123456789";

    private static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * A single SecureRandom instance shared by all callers; SecureRandom is thread-safe, so
     * concurrent calls are allowed.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 指定长度的随机串：onlyNumber 为 true 时只含数字，否则为小写字母和数字；upperCase 为 true 时字母大写
     */
    public static String nextString(int length, boolean onlyNumber, boolean upperCase) {
        String chars = onlyNumber ? DIGITS : LETTERS_AND_DIGITS;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        // upperCase has no effect on digit-only strings. A length of 0 returns an empty string,
        // and a negative length throws from the StringBuilder constructor.
        return upperCase ? sb.toString().toUpperCase() : sb.toString();
    }
}
