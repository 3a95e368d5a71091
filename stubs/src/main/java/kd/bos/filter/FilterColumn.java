/*
 * Stand-in for the platform class kd.bos.filter.FilterColumn, written from this project's callers.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/** A column of a list's filter panel. */
public class FilterColumn {

    private final String fieldName;
    private final List<ComboItem> comboItems = new ArrayList<>();
    private LocaleString caption;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
