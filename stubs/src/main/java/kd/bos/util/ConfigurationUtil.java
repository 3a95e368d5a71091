/*
 * Stand-in for the platform class kd.bos.util.ConfigurationUtil, written from this project's callers.
 */
package kd.bos.util;

/** The server's configuration items; the stand-in reads them from the JVM's system properties. */
public class ConfigurationUtil {

    /** The item as a boolean ("true", case ignored), or the default when it is not configured. */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
