/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.BigIntField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A long integer field of an entity's design. */
public class BigIntField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
