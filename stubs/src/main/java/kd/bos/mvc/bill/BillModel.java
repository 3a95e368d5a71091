/*
 * Stand-in for the platform class kd.bos.mvc.bill.BillModel, written from this project's callers.
 */
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.standin.DataStore;

/** The model of a bill or basedata form. */
public class BillModel extends AbstractFormDataModel {

    public BillModel(MainEntityType entityType) {
        super(entityType);
    }

    /** Fills the model with a copy of a stored object: a new object (no id) with its values. */
    public void copy(Object pkId, boolean copyEntry) {
        DynamicObject source = DataStore.get(getDataEntityType().getName(), pkId);
        if (source == null) {
            return;
        }
        source.set("id", 0L);
        source.getDataEntityState().setFromDatabase(false);
        for (String name : source.valueNames()) {
            Object value = source.get(name);
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection
                && !(value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)) {
                if (copyEntry) {
                    for (DynamicObject row : (java.util.List<DynamicObject>) value) {
                        row.set("id", 0L);
                    }
                } else {
                    ((java.util.List<?>) value).clear();
                }
            }
        }
        setDataEntity(source);
    }
}
