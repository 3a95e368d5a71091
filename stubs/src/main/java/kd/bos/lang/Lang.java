/*
 * Stand-in for the platform class kd.bos.lang.Lang, written from this project's callers.
 */
package kd.bos.lang;

/** A user-interface language; its name is the locale key of texts (for example "zh_CN"). */
public enum Lang {
    zh_CN, zh_TW;

    /** The language of the current user's session. */
    public static Lang get() {
        kd.bos.context.RequestContext context = kd.bos.context.RequestContext.get();
        return context == null || context.getLang() == null ? zh_CN : context.getLang();
    }
}
