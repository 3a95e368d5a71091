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

    /** The caption a plug-in gave and the items it set, as the user sees the drop-down. */
    @Override
    public String state() {
        StringBuilder state = new StringBuilder(super.state());
        if (getCaption() != null) {
            state.append(state.length() == 0 ? "" : ", ").append("caption ").append(getCaption() instanceof kd.bos.dataentity.entity.LocaleString
                ? ((kd.bos.dataentity.entity.LocaleString) getCaption()).getLocaleValue() : getCaption());
        }
        if (comboItems != null) {
            StringBuilder items = new StringBuilder();
            for (ComboItem item : comboItems) {
                items.append(items.length() == 0 ? "" : ", ").append(item.getValue())
                    .append(item.getCaption() == null ? "" : " " + item.getCaption().getLocaleValue());
            }
            state.append(state.length() == 0 ? "" : ", ").append("items: ").append(items);
        }
        return state.toString();
    }
}
