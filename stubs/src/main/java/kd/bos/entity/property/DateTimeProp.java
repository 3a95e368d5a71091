/*
 * Stand-in for the platform class kd.bos.entity.property.DateTimeProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A date-time field. */
public class DateTimeProp extends FieldProp {
}
