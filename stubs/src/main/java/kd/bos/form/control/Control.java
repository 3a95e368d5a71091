/*
 * Stand-in for the platform class kd.bos.form.control.Control, written from this project's callers.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** A control on a form, known by its key; it tells its click listeners when the user clicks it. */
public class Control {

    protected IFormView view;
    private String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** The listeners a click goes to (stand-in accessor for the host). */
    public List<ClickListener> clickListeners() {
        return clickListeners;
    }

    /** Forgets the listeners (stand-in: the host, before a new request's plug-ins register theirs). */
    public void clearListeners() {
        clickListeners.clear();
    }

    /**
     * Binds the control's data to the client when the form shows its data (between beforeBindData
     * and afterBindData); a control with no data of its own binds nothing.
     */
    public void bindData(kd.bos.form.BindingContext bindingContext) {
    }

    /** What the user sees of this control besides visibility (stand-in: for the shell's show). */
    public String state() {
        return "";
    }
}
