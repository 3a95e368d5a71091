/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.LargeTextField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A large text field of an entity's design, with its maximum length. */
public class LargeTextField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private int maxLength = 2000;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
