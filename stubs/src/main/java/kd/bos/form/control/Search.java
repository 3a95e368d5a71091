/*
 * Stand-in for the platform class kd.bos.form.control.Search, written from this project's callers.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

/** A search box. */
public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** Listeners of entered searches (stand-in accessor for the host). */
    public List<SearchEnterListener> enterListeners() {
        return enterListeners;
    }

    /** Forgets the listeners (stand-in: the host, before a new request's plug-ins register theirs). */
    @Override
    public void clearListeners() {
        super.clearListeners();
        enterListeners.clear();
    }
}
