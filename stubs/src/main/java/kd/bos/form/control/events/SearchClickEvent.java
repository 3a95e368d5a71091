/*
 * Stand-in for the platform class kd.bos.form.control.events.SearchClickEvent, written from this project's callers.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/** The filter of a list was applied: the quick filters and the scheme filter. */
public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> fastQFilters = new ArrayList<>();
    private final FilterParameter filterParameter = new FilterParameter();

    public SearchClickEvent(Object source) {
        super(source);
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
