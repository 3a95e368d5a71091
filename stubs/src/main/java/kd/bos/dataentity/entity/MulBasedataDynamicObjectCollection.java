/*
 * Stand-in for the platform class kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection, written from this project's callers.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of a multi-select reference field, each holding one referenced object under "fbasedataid". */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
        super();
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        super(type, parent);
    }
}
