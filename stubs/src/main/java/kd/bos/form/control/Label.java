/*
 * Stand-in for the platform class kd.bos.form.control.Label, written from this project's callers.
 */
package kd.bos.form.control;

/** A label showing a text. */
public class Label extends Control {

    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String state() {
        return text == null || text.isEmpty() ? "" : "\"" + text + "\"";
    }
}
