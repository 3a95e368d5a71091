/*
 * Stand-in for the platform class kd.bos.entity.property.BasedataProp, written from this project's callers.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/** A reference to one object of another entity (basedata). */
public class BasedataProp extends FieldProp implements IBasedataField {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The entity referred to from that object (the row the field sits in); an item-class reference reads it there. */
    public String getBaseEntityId(DynamicObject owner) {
        return getBaseEntityId();
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
