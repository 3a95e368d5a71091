/*
 * Stand-in for the platform class kd.bos.orm.util.StringUtils, written from this project's callers.
 */
package kd.bos.orm.util;

/** Null-safe string checks of the ORM layer. */
public class StringUtils {

    /** Whether the text is null or has no character. */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
