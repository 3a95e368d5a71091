/*
 * Stand-in for the platform class kd.hr.hbp.common.util.HRObjectUtils, written from this project's callers.
 */
package kd.hr.hbp.common.util;

/** Null-safe emptiness, the HR base layer's way. */
public class HRObjectUtils {

    public static boolean isEmpty(Object value) {
        return kd.bos.dataentity.utils.ObjectUtils.isEmpty(value);
    }
}
