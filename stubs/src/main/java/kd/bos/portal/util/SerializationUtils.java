/*
 * Stand-in for the platform class kd.bos.portal.util.SerializationUtils, written from this project's callers.
 */
package kd.bos.portal.util;

/** Serialization helpers of the portal: objects carried as Base64 text. */
public class SerializationUtils {

    /** The object a Base64 text was made from (kd.bos.dataentity.serialization.SerializationUtils). */
    public static Object deSerializeFromBase64(String base64) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(base64);
    }
}
