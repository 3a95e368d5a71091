/*
 * Stand-in for the platform class kd.bos.entity.property.IBasedataField, written from this project's callers.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field that references basedata (one or several objects of another entity). */
public interface IBasedataField extends IDataEntityProperty {
}
