/*
 * Stand-in for the platform class kd.bos.metadata.form.control.LabelAp, written from this project's callers.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/** The design of a label: its text (the name) and how it is laid out. */
public class LabelAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private String textAlign;
    private boolean autoTextWrap;
    private String lineHeight;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        this.autoTextWrap = autoTextWrap;
    }

    public void setLineHeight(String lineHeight) {
        this.lineHeight = lineHeight;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        putIfSet(control, "textAlign", textAlign);
        control.put("autoTextWrap", autoTextWrap);
        putIfSet(control, "lineHeight", lineHeight);
        return control;
    }
}
