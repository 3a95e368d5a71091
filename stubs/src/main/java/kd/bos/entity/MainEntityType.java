/*
 * Stand-in for the platform class kd.bos.entity.MainEntityType, written from this project's callers.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/** The type of a main entity (a bill, basedata or form), with its entries. */
public class MainEntityType extends EntityType {

    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This entity and all its entries (nested ones too), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collectEntities((EntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType(), entities);
            }
        }
    }

    /** The fields of this entity and of all its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> field : entity.getFields().entrySet()) {
                fields.putIfAbsent(field.getKey(), field.getValue());
            }
        }
        return fields;
    }

    /** A field of this entity or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType entity : getAllEntities().values()) {
            IDataEntityProperty property = entity.getProperties().get(name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }
}
