/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.DateTimeField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A date-and-time field of an entity's design. */
public class DateTimeField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
