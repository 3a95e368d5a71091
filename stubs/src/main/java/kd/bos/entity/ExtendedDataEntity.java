/*
 * Stand-in for the platform class kd.bos.entity.ExtendedDataEntity, written from this project's callers.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** An object an operation runs on, with its position among them. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
