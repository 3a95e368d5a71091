/*
 * Stand-in for the platform class kd.bos.entity.property.DecimalProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A decimal field. */
public class DecimalProp extends FieldProp {
}
