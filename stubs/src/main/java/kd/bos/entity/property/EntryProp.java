/*
 * Stand-in for the platform class kd.bos.entity.property.EntryProp, written from this project's callers.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry (child table) of an entity; its value is a collection of rows of the item type. */
public class EntryProp extends DynamicProperty {

    private DynamicObjectType dynamicCollectionItemPropertyType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return dynamicCollectionItemPropertyType;
    }

    public void setDynamicCollectionItemPropertyType(DynamicObjectType itemType) {
        this.dynamicCollectionItemPropertyType = itemType;
    }
}
