/*
 * Stand-in for the platform class kd.bos.metadata.entity.EntityItem, written from this project's callers.
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

/** An item (entity, entry or field) of an entity's design; T is the runtime property it builds. */
public abstract class EntityItem<T> extends AbstractElement {

    private static final long serialVersionUID = 1L;

    private String parentId;

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
