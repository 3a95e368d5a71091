/*
 * Stand-in for the platform class kd.bos.entity.property.BooleanProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A check-box (boolean) field. */
public class BooleanProp extends FieldProp {
}
