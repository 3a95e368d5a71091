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
}
