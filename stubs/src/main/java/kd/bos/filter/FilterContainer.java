/*
 * Stand-in for the platform class kd.bos.filter.FilterContainer, written from this project's callers.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;

/** The filter panel of a list. */
public class FilterContainer extends Container {

    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> searchListeners = new ArrayList<>();
    private String entityId;
    private boolean needShareScheme;

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        searchListeners.add(listener);
    }

    /** Listeners told when the panel is built (stand-in accessor for the host). */
    public List<FilterContainerInitListener> initListeners() {
        return initListeners;
    }

    /** Listeners told when a filter is applied (stand-in accessor for the host). */
    public List<AfterSearchClickListener> searchListeners() {
        return searchListeners;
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
}
