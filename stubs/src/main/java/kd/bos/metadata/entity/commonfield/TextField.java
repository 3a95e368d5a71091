/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.TextField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A text field of an entity's design, with its maximum length. */
public class TextField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private int maxLength = 255;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
