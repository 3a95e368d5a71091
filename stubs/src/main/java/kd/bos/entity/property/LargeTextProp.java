/*
 * Stand-in for the platform class kd.bos.entity.property.LargeTextProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A large text field. */
public class LargeTextProp extends TextProp {
}
