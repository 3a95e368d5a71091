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
    private final Map<String, String> added = new java.util.LinkedHashMap<>();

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
            added.put(child.getKey(), caption(control));
        }
    }

    public void deleteControls(String... keys) {
        List<String> gone = java.util.Arrays.asList(keys);
        items.removeIf(item -> gone.contains(item.getKey()));
        added.keySet().removeAll(gone);
    }

    /** The name of the (first) label in a control described as a map, or null. */
    @SuppressWarnings("unchecked")
    private static String caption(Map<String, Object> control) {
        if (control.get("name") != null && "label".equals(control.get("type"))) {
            return control.get("name").toString();
        }
        Object children = control.get("items");
        for (Object child : children instanceof List ? (List<?>) children : java.util.Collections.emptyList()) {
            String name = child instanceof Map ? caption((Map<String, Object>) child) : null;
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    /** The controls added at run time, with their captions (stand-in state for the shell). */
    @Override
    public String state() {
        StringBuilder text = new StringBuilder();
        added.forEach((key, name) -> text.append(text.length() == 0 ? "" : ", ").append(key).append(name == null ? "" : " \"" + name + "\""));
        return text.toString();
    }
}
