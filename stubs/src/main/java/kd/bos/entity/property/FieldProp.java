/*
 * Stand-in for the platform class kd.bos.entity.property.FieldProp, written from this project's callers.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field of an entity: its base type for the typed properties below. */
public class FieldProp extends DynamicProperty {
}
