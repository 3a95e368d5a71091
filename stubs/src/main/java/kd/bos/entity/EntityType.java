/*
 * Stand-in for the platform class kd.bos.entity.EntityType, written from this project's callers.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** An entity (main or entry) with its fields. */
public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this entity (no entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
