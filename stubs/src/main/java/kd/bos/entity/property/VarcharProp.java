/*
 * Stand-in for the platform class kd.bos.entity.property.VarcharProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A plain variable-length character field. */
public class VarcharProp extends FieldProp {
}
