/*
 * Stand-in for the platform class kd.bos.util.StringUtils, written from this project's callers.
 */
package kd.bos.util;

import java.security.SecureRandom;

/** String helpers of the platform's util package. */
public class StringUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A string of that many random decimal digits. */
    public static String randomNumber(int length) {
        StringBuilder digits = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }
}
