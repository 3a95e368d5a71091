/*
 * Stand-in for the platform class kd.bos.servicehelper.inte.InteServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;

/** Internationalisation settings of the tenant. */
public class InteServiceHelper {

    /** The enabled languages; the stand-in's tenant has Simplified Chinese and English. */
    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        langs.add(new EnabledLang("zh_CN", "简体中文"));
        langs.add(new EnabledLang("en_US", "English"));
        return langs;
    }
}
