/*
 * Stand-in for the platform class kd.bos.metadata.form.container.FlexPanelAp, written from this project's callers.
 */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/** The design of a flex panel: a container laying out its controls in a row or a column. */
public class FlexPanelAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private final List<ControlAp<?>> items = new ArrayList<>();
    private String direction;
    private String alignItems;
    private String justifyContent;
    private String overflow;
    private int grow = 1;
    private int shrink = 1;

    /** The controls in the panel, in order. */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    /** The panel with its layout and the controls in it ("items"). */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        putIfSet(control, "direction", direction);
        putIfSet(control, "alignItems", alignItems);
        putIfSet(control, "justifyContent", justifyContent);
        putIfSet(control, "overflow", overflow);
        control.put("grow", grow);
        control.put("shrink", shrink);
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
