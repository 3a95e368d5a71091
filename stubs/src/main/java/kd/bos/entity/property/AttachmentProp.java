/*
 * Stand-in for the platform class kd.bos.entity.property.AttachmentProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** An attachment field (files attached to the object). */
public class AttachmentProp extends FieldProp {
}
