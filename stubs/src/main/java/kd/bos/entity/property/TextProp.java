/*
 * Stand-in for the platform class kd.bos.entity.property.TextProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A text field. */
public class TextProp extends FieldProp {
}
