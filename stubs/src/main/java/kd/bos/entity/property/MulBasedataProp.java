/*
 * Stand-in for the platform class kd.bos.entity.property.MulBasedataProp, written from this project's callers.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to several objects of another entity; its value is a collection of rows holding "fbasedataid" (index 1, after the row id). */
public class MulBasedataProp extends DynamicProperty implements IBasedataField {

    private String baseEntityId;
    private DynamicObjectType itemType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(getName());
            DynamicProperty id = new DynamicProperty("id", Long.class);
            id.setDefaultValue(0L);
            itemType.registerProperty(id);
            itemType.registerProperty(new DynamicProperty("fbasedataid", Object.class));
            itemType.registerProperty(new DynamicProperty("fbasedataid_id", Long.class));
        }
        return itemType;
    }
}
