/*
 * Stand-in for the platform class kd.bos.metadata.form.Style, written from this project's callers.
 */
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The style of a control's design: its margin. */
public class Style implements Serializable {

    private static final long serialVersionUID = 1L;

    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    /** The style as the client reads it. */
    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("m", margin.toMap());
        }
        return map;
    }
}
