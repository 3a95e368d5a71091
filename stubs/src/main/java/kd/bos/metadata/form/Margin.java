/*
 * Stand-in for the platform class kd.bos.metadata.form.Margin, written from this project's callers.
 */
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The outer spacing of a control, each side as a CSS length ("5px"). */
public class Margin implements Serializable {

    private static final long serialVersionUID = 1L;

    private String top;
    private String right;
    private String bottom;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    /** The sides that are set, as the client reads them. */
    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        ControlAp.putIfSet(map, "t", top);
        ControlAp.putIfSet(map, "r", right);
        ControlAp.putIfSet(map, "b", bottom);
        ControlAp.putIfSet(map, "l", left);
        return map;
    }
}
