/*
 * Stand-in for the platform class kd.bos.form.BindingContext, written from this project's callers.
 */
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

/** What a control binds: an object of an entity type (a row, with its index, for an entry). */
public class BindingContext {

    private final EntityType entityType;
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public BindingContext(EntityType entityType, DynamicObject dataEntity, int rowIndex) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
