/*
 * Stand-in for the platform class kd.bos.entity.property.ItemClassProp, written from this project's callers.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/** A reference whose entity is chosen by another field, its type field. */
public class ItemClassProp extends BasedataProp {

    private String typePropName;

    /** The key of the field that holds the referenced entity's number. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    /** The entity its type field names in that object (the row the field sits in); null when none is chosen. */
    @Override
    public String getBaseEntityId(DynamicObject owner) {
        String type = owner == null ? null : owner.getString(typePropName);
        return type == null || type.isEmpty() ? null : type;
    }
}
