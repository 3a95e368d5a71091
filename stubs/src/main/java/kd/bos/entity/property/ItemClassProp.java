/*
 * Stand-in for the platform class kd.bos.entity.property.ItemClassProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A reference whose entity is chosen by another field, its type field. */
public class ItemClassProp extends FieldProp {

    private String typePropName;

    /** The key of the field that holds the referenced entity's number. */
    public String getTypePropName() {
        return typePropName;
    }
}
