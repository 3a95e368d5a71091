/*
 * Tests emptiness for null, text, localized text, collections, maps and arrays. Any other non-null
 * object is treated as not empty.
 */
package kd.hrmp.hric.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 对象工具
 */
public class HricObjectUtils {

    /**
     * 是否为空：null、空白字符串、空多语言文本、空集合、空 Map、空数组
     *
     * @param o 值
     * @return 是否为空
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            // Whitespace-only text counts as empty, so a string of three spaces is empty.
            return o.toString().trim().isEmpty();
        }
        if (o instanceof ILocaleString) {
            // Only the value for the current locale is checked. Values stored for other languages
            // do not count.
            String value = ((ILocaleString) o).getLocaleValue();
            return value == null || value.trim().isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        // Arrays of any component type, primitive ones included, are measured through reflection.
        if (o.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(o) == 0;
        }
        // Numbers, dates and all other objects are never empty, even a numeric zero.
        return false;
    }
}
