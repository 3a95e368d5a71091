/*
 * Holds one template entry's alias, must-input and import flags, import property and description,
 * and renders them as the text that InitTemplateBo hashes.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.template.bo;

import kd.bos.dataentity.entity.DynamicObject;

public class InitTemplateEntryBo {

    private String number;
    private String aliasNumber;
    private boolean must;
    private boolean impt;
    private String imptProp;
    private String desc;

    public InitTemplateEntryBo(String number, String aliasNumber, boolean must, boolean impt, String imptProp, String desc) {
        this.number = number;
        this.aliasNumber = aliasNumber;
        this.must = must;
        this.impt = impt;
        this.imptProp = imptProp;
        this.desc = desc;
    }

    /**
     * Reads a template row; number is not set here and stays null, so getNumber returns null for
     * entries built this way.
     */
    public InitTemplateEntryBo(DynamicObject entry) {
        this.aliasNumber = entry.getString("numberalias");
        this.must = entry.getBoolean("ismustinput");
        this.impt = entry.getBoolean("isimport");
        this.imptProp = entry.getString("importprop");
        this.desc = entry.getString("entitydescription");
    }

    public String getNumber() {
        return number;
    }

    public String getAliasNumber() {
        return aliasNumber;
    }

    public boolean isMust() {
        return must;
    }

    public boolean isImpt() {
        return impt;
    }

    public String getImptProp() {
        return imptProp;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Flags become 1 or 0 and a null text field prints as "null", so alias "a", must true, import
     * false, property "p" and description "d" give {a|1|0|p|d}. Changing this format changes every
     * template hash.
     */
    @Override
    public String toString() {
        return "{" +
                aliasNumber + "|" +
                (must ? "1" : "0") + "|" +
                (impt ? "1" : "0") + "|" +
                imptProp + "|" +
                desc +
                '}';
    }
}
