/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.FieldFeatures, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;

/** The features of a field's design (whether it can be imported, exported, ...). */
public class FieldFeatures implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean importable = true;

    /** Whether the field can be imported (a field's default). */
    public boolean isImportable() {
        return importable;
    }
}
