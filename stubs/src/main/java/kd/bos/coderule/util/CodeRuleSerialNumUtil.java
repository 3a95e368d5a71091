/*
 * Stand-in for the platform class kd.bos.coderule.util.CodeRuleSerialNumUtil, written from this project's callers.
 */
package kd.bos.coderule.util;

import java.security.SecureRandom;

/** Serial-number helpers of the code rules. */
public class CodeRuleSerialNumUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A string of that many random decimal digits. */
    public static String getRandomNumber(int length) {
        StringBuilder digits = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }
}
