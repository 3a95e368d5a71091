/*
 * Stand-in for the platform class kd.bos.form.field.TextEdit, written from this project's callers.
 */
package kd.bos.form.field;

/** A text field editor. */
public class TextEdit extends FieldEdit {

    /**
     * Does nothing in this stub, unlike the platform, which moves the input focus to this field.
     */
    public void setFocus(boolean focus) {
    }
}
