/*
 * Stand-in for the platform class kd.bos.entity.property.FlexProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A flex (auxiliary) field, whose dimensions depend on another field, its base property. */
public class FlexProp extends FieldProp {

    private String basePropertyKey;

    /** The key of the field the flex field depends on. */
    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
