/*
 * Stand-in for the platform class kd.bos.filter.FilterContainer, written from this project's callers.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.BindingContext;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.orm.query.QFilter;

/** The filter panel of a list. */
public class FilterContainer extends Container {

    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> searchListeners = new ArrayList<>();
    private final List<FilterColumn> columns = new ArrayList<>();
    private String entityId;
    private boolean needShareScheme;

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        searchListeners.add(listener);
    }

    /** Forgets the listeners (stand-in: the host, before a new request's plug-ins register theirs). */
    @Override
    public void clearListeners() {
        super.clearListeners();
        initListeners.clear();
        searchListeners.clear();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
        this.needShareScheme = needShareScheme;
    }

    /** The panel is built when the form shows its data: its init listeners add and adjust the columns. */
    @Override
    public void bindData(BindingContext bindingContext) {
        FilterContainerInitEvent event = new FilterContainerInitEvent(this);
        for (FilterContainerInitListener listener : new ArrayList<>(initListeners)) {
            listener.filterContainerInit(event);
        }
        columns.clear();
        columns.addAll(event.getCommonFilterColumns());
        columns.addAll(event.getSchemeFilterColumns());
    }

    /**
     * The user applies the panel (stand-in: the shell's set): words "field=value" filter a common or
     * scheme column by that value, other words are the quick search, matched (like) against the quick
     * columns (plain FilterColumns); the search listeners get the filters.
     */
    public void search(String text) {
        SearchClickEvent event = new SearchClickEvent(this);
        List<String> quick = new ArrayList<>();
        for (String word : text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+")) {
            int eq = word.indexOf('=');
            if (eq < 0) {
                quick.add(word);
                continue;
            }
            String field = word.substring(0, eq);
            if (columns.stream().noneMatch(column -> column.getFieldName().equals(field))) {
                throw new IllegalArgumentException("the filter panel has no column " + field);
            }
            event.getFilterParameter().getQFilters().add(new QFilter(field, "=", word.substring(eq + 1)));
        }
        if (!quick.isEmpty()) {
            QFilter fast = null;
            for (FilterColumn column : columns) {
                if (column.getClass() == FilterColumn.class) {
                    QFilter like = QFilter.like(column.getFieldName(), String.join(" ", quick));
                    fast = fast == null ? like : fast.or(like);
                }
            }
            if (fast != null) {
                event.getFastQFilters().add(fast);
            }
        }
        for (AfterSearchClickListener listener : new ArrayList<>(searchListeners)) {
            listener.click(event);
        }
    }

    /** The columns the panel offers, a drop-down column with its values. */
    @Override
    public String state() {
        List<String> shown = new ArrayList<>();
        for (FilterColumn column : columns) {
            List<String> values = new ArrayList<>();
            column.getComboItems().forEach(item -> values.add(item.getValue()));
            shown.add(column.getFieldName() + (values.isEmpty() ? "" : " " + values));
        }
        return shown.isEmpty() ? "" : "filter columns: " + String.join(", ", shown);
    }
}
