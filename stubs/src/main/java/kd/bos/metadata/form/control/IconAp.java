/*
 * Stand-in for the platform class kd.bos.metadata.form.control.IconAp, written from this project's callers.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/** The design of an icon: an image, clickable or not. */
public class IconAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private String imageKey;
    private boolean clickable;
    private String radius;
    private int zIndex;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        putIfSet(control, "imageKey", imageKey);
        control.put("clickable", clickable);
        putIfSet(control, "radius", radius);
        control.put("zIndex", zIndex);
        return control;
    }
}
