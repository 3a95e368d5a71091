/*
 * Stand-in for the platform class kd.bos.metadata.form.ControlAp, written from this project's callers.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

/** A control of a form's design; T is the runtime control it builds. */
public abstract class ControlAp<T> extends AbstractElement {

    private static final long serialVersionUID = 1L;

    private String parentId;
    private int index;

    /** The id of the container the control sits in (null for the form's root). */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The control's position within its container. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    private LocaleString width;
    private LocaleString height;
    private Style style;

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /**
     * The control as the client builds it at run time (Container.addControls): id and key, the
     * designer's type (the class name without "Ap"), name, size and style, plus what a subclass adds.
     */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getKey());
        control.put("key", getKey());
        control.put("type", getClass().getSimpleName().replaceAll("Ap$", "").toLowerCase(java.util.Locale.ROOT));
        putIfSet(control, "name", getName() == null ? null : getName().getLocaleValue());
        putIfSet(control, "w", width == null ? null : width.getLocaleValue());
        putIfSet(control, "h", height == null ? null : height.getLocaleValue());
        if (style != null) {
            control.put("s", style.toMap());
        }
        return control;
    }

    /** Adds a property to a control's map when it has a value. */
    protected static void putIfSet(Map<String, Object> control, String name, Object value) {
        if (value != null) {
            control.put(name, value);
        }
    }
}
