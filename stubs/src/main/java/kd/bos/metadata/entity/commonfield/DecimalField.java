/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.DecimalField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A decimal field of an entity's design. */
public class DecimalField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
