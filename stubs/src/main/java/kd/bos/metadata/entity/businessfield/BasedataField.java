/*
 * Stand-in for the platform class kd.bos.metadata.entity.businessfield.BasedataField, written from this project's callers.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

/** A reference (base data) field of an entity's design. */
public class BasedataField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}
