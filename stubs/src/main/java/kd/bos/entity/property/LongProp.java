/*
 * Stand-in for the platform class kd.bos.entity.property.LongProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A long integer field. */
public class LongProp extends FieldProp {
}
