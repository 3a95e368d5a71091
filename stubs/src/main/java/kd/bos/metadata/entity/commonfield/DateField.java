/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.DateField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A date field of an entity's design. */
public class DateField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
