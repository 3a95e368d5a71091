/*
 * Stand-in for the platform class kd.bos.entity.datamodel.RowDataEntity, written from this project's callers.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** A row of an entry with its index. */
public class RowDataEntity {

    private final int rowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
