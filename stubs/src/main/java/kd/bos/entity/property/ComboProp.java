/*
 * Stand-in for the platform class kd.bos.entity.property.ComboProp, written from this project's callers.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A drop-down field: its items map stored values to captions. */
public class ComboProp extends FieldProp {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The caption of the item whose stored value is the given one, or "" when there is none. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
