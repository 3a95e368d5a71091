/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.CheckBoxField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A check box (boolean) field of an entity's design. */
public class CheckBoxField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
