/*
 * Stand-in for the platform class kd.bos.form.container.Container, written from this project's callers.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A control holding other controls. */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls described as maps (key and type), as the designer does at run time. */
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> control : controls) {
            Control child = new Control();
            child.setKey(String.valueOf(control.get("key")));
            child.setView(view);
            items.add(child);
        }
    }

    public void deleteControls(String... keys) {
        List<String> gone = java.util.Arrays.asList(keys);
        items.removeIf(item -> gone.contains(item.getKey()));
    }
}
