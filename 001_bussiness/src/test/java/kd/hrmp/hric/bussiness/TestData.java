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
}
