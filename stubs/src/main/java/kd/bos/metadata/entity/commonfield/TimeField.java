/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.TimeField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A time-of-day field of an entity's design. */
public class TimeField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
