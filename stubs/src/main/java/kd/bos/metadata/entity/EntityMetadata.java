/*
 * Stand-in for the platform class kd.bos.metadata.entity.EntityMetadata, written from this project's callers.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

/** The design of an entity: its items (the entity, its entries and fields). */
public class EntityMetadata extends AbstractMetadata {

    private static final long serialVersionUID = 1L;

    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    private String parentId;
    private String modelType;
    private String bizappId;

    /** The entity's root item: the first item that is an entity (its key is the entity's number). */
    public Entity getRootEntity() {
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                return (Entity) item;
            }
        }
        return null;
    }

    /** The id of the design this one inherits from. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** The id of the app the entity belongs to. */
    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }
}
