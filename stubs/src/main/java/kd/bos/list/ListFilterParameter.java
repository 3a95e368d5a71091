/*
 * Stand-in for the platform class kd.bos.list.ListFilterParameter, written from this project's callers.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filter and order of a list. */
public class ListFilterParameter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
