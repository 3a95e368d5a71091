/*
 * Stand-in for the platform class kd.bos.entity.filter.FilterParameter, written from this project's callers.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters a user chose in a filter panel. */
public class FilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
