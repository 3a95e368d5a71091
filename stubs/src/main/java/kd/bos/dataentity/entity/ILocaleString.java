/*
 * Stand-in for the platform class kd.bos.dataentity.entity.ILocaleString, written from this project's callers.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

/** A text in several languages, keyed by language code ("zh_CN", "zh_TW", "en_US"). */
public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_TW(String value);

    String getDefaultItem();
}
