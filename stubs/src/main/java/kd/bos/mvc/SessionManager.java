/*
 * Stand-in for the platform class kd.bos.mvc.SessionManager, written from this project's callers.
 */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/** The views open in the current session, by page id, and session values. */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Registers an open view under its page id (the host does this). */
    public void addView(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public void removeView(String pageId) {
        views.remove(pageId);
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = getView(pageId);
        return view == null ? null : view.getFormShowParameter();
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
