/*
 * Stand-in for the platform class kd.bos.form.IClientViewProxy, written from this project's callers.
 */
package kd.bos.form;

/** Actions sent to the client of a view. */
public interface IClientViewProxy {

    void addAction(String action, Object params);

    void setEntryProperty(String key, String property, Object value);

    kd.bos.form.control.AbstractGrid.GridState getEntryState(String key);
}
