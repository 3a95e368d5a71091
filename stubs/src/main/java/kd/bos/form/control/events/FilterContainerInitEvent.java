/*
 * Stand-in for the platform class kd.bos.form.control.events.FilterContainerInitEvent, written from this project's callers.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;

/** The filter panel of a list is being built: its columns. */
public class FilterContainerInitEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    public void addFilterColumn(FilterColumn column) {
        (column instanceof SchemeFilterColumn ? schemeFilterColumns : commonFilterColumns).add(column);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
