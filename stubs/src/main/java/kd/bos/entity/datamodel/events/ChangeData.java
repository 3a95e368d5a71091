/*
 * Stand-in for the platform class kd.bos.entity.datamodel.events.ChangeData, written from this project's callers.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** One changed value: the row, the value before and after. */
public class ChangeData {

    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;
    private final DynamicObject dataEntity;

    public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
