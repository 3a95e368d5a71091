/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.ComboField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

/** A combo (drop-down) field of an entity's design, with its items. */
public class ComboField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private final List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }
}
