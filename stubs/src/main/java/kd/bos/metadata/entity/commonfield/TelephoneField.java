/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.TelephoneField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A telephone number field of an entity's design. */
public class TelephoneField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
