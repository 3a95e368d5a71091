/*
 * Stand-in for the platform class kd.bos.entity.property.DateProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A date field. */
public class DateProp extends DateTimeProp {
}
