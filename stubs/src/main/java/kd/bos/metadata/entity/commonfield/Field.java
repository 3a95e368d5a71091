/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.Field, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/** A field of an entity's design. */
public class Field<T> extends EntityItem<T> {

    private static final long serialVersionUID = 1L;

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    private final FieldFeatures features = new FieldFeatures();

    /** The field's features (importable, ...). */
    public FieldFeatures getFeatures() {
        return features;
    }
}
