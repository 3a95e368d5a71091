package kd.hrmp.hric.bussiness;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Saves data the tests start from, as the platform's store would hold it.
 */
public final class TestData {

    private TestData() {
    }

    /** A new object of the entity with these field/value pairs, saved. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dyn = helper.generateEmptyDynamicObject();
        // Field names and values alternate, so an odd count makes fieldValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            dyn.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(dyn);
        return dyn;
    }

    /** The entity's stored objects. */
    public static DynamicObject[] all(String entity) {
        return new HRBaseServiceHelper(entity).query(null);
    }

    /**
     * An import template of the business object over a middle table, shaped as the template form builds it
     * (the object's row, the bill-head title row, then one row per field, given as key, imported?, import by).
     */
    public static DynamicObject template(String table, DynamicObject businessObject, Object... fields) {
        // The template number, name and middle table all take the table number, so one argument
        // names all three.
        DynamicObject tpl = save("hric_initinducttp", "number", table, "name", table, "intermediatetable", table,
            "entityobjscope", businessObject);
        // The business object row gets pid 0, so row() marks it as not a field; the title row and
        // field rows hang below it by pid.
        DynamicObject root = row(tpl, 0L, businessObject.getString("number"), false, null);
        DynamicObject head = row(tpl, root.getLong("id"), "billhead", false, null);
        // row() marked the title row as a field because its pid is non-zero; these two sets undo
        // that.
        head.set("istablehead", true);
        head.set("isfield", false);
        // Fields come in triples of key, imported flag and import-by property, so a length that is
        // not a multiple of three throws.
        for (int i = 0; i < fields.length; i += 3) {
            row(tpl, head.getLong("id"), (String) fields[i], (Boolean) fields[i + 1], (String) fields[i + 2]);
        }
        return tpl;
    }

    private static DynamicObject row(DynamicObject tpl, long pid, String key, boolean imported, String importProp) {
        DynamicObject row = tpl.getDynamicObjectCollection("treeentryentity").addNew();
        // Ids follow the collection size after addNew, so they are distinct within one template:
        // root 100001, title row 100002, first field 100003.
        row.set("id", 100000L + tpl.getDynamicObjectCollection("treeentryentity").size());
        row.set("pid", pid);
        row.set("entitynumber", key);
        row.set("numberalias", key);
        row.set("entityname", key);
        row.set("isfield", pid != 0L);
        row.set("isimport", imported);
        row.set("importprop", importProp);
        return row;
    }
}
