/*
 * Stand-in for the platform class kd.bos.lang.Lang, written from this project's callers.
 */
package kd.bos.lang;

/** A user-interface language; its name is the locale key of texts (for example "zh_CN"). */
public enum Lang {
    zh_CN, zh_TW
}
