/*
 * Stand-in for the platform class kd.bos.form.events.SetFilterEvent, written from this project's callers.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** A list is about to query: plug-ins add filters and set the order. */
public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<Object> dataPermQFilters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setDataPermQFilters(List<Object> filters) {
        dataPermQFilters.clear();
        dataPermQFilters.addAll(filters);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
