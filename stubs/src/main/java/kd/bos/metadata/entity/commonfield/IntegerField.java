/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.IntegerField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** An integer field of an entity's design. */
public class IntegerField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
