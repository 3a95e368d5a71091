/*
 * Stand-in for the platform class kd.bos.dataentity.entity.LocaleDynamicObjectCollection, written from this project's callers.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of a multi-language value kept per language (one row per locale). */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection(DynamicObjectType dynamicObjectType, DynamicObject parent) {
        super(dynamicObjectType, parent);
    }
}
