/*
 * Stand-in for the platform class kd.bos.dataentity.entity.LocaleString, written from this project's callers.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/** Multi-language text; the current language is zh_CN, with the default item as fallback. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT = "GLang";

    public static final String ZH_CN = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString result = new LocaleString();
        if (map != null) {
            result.putAll(map);
        }
        return result;
    }

    public void setLocaleValue(String value) {
        put(ZH_CN, value);
        put(DEFAULT, value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(ZH_CN);
        return value == null ? getDefaultItem() : value;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    @Override
    public String getDefaultItem() {
        return get(DEFAULT);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
