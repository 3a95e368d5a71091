/*
 * Stand-in for the platform class kd.bos.entity.property.TextProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A text field. */
public class TextProp extends FieldProp {

    private int maxLenth;

    /** The maximum length of the value (the platform's spelling); 0 when not limited. */
    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
