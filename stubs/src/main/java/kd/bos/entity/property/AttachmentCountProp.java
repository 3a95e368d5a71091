/*
 * Stand-in for the platform class kd.bos.entity.property.AttachmentCountProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** The count of the attachments of an object (a read-only field). */
public class AttachmentCountProp extends FieldProp {
}
