/*
 * Stand-in for the platform class kd.bos.form.field.ComboEdit, written from this project's callers.
 */
package kd.bos.form.field;

import java.util.List;

/** A drop-down field editor; its items can be replaced at run time. */
public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
