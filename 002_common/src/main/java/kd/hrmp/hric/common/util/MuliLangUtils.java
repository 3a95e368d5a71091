/*
 * Reads the display text of a localized string with a two-step fallback and never returns null.
 */
package kd.hrmp.hric.common.util;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 多语言工具
 */
public class MuliLangUtils {

    /**
     * 取多语言文本当前语言的值，没有时取中文，再没有时为空串
     *
     * @param value 多语言文本
     * @return 文本
     */
    public static String getMuliLangVal(ILocaleString value) {
        if (value == null) {
            return "";
        }
        String text = value.getLocaleValue();
        // An empty current-locale value also triggers the Chinese fallback, so a value filled only
        // in Chinese is returned in every locale.
        if (text == null || text.isEmpty()) {
            text = value.getLocaleValue_zh_CN();
        }
        return text == null ? "" : text;
    }
}
