/*
 * Stand-in for the platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

/**
 * The numbering rules of business objects. A rule is host data (entity bos_coderule): the object it
 * numbers, a prefix, the serial's length, its last serial, and whether the number is shown when a new
 * object is added and may be changed.
 */
public class CodeRuleServiceHelper {

    private static final String RULE_ENTITY = "bos_coderule";

    private static DynamicObject rule(String entityNumber) {
        java.util.List<DynamicObject> rules = DataStore.find(RULE_ENTITY,
            new QFilter("bizobject", "=", entityNumber), new QFilter("enable", "=", "1"));
        return rules.isEmpty() ? null : rules.get(0);
    }

    /** Whether an enabled rule numbers objects of this entity. */
    public static boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        return rule(entityNumber) != null;
    }

    /** Whether the rule shows the number when a new object is added. */
    public static boolean isAddView(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityNumber);
        return rule != null && rule.getBoolean("addview");
    }

    /** Whether the rule lets the user change the number it gave. */
    public static boolean isModifiable(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityNumber);
        return rule == null || rule.getBoolean("modifiable");
    }

    /** The next number of the rule (prefix and zero-padded serial), or null when no rule exists. */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityNumber);
        if (rule == null) {
            return null;
        }
        int serial = rule.getInt("lastserial") + 1;
        rule.set("lastserial", serial);
        DataStore.save(rule);
        int length = Math.max(rule.getInt("length"), 1);
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        return prefix + String.format(java.util.Locale.ROOT, "%0" + length + "d", serial);
    }
}
