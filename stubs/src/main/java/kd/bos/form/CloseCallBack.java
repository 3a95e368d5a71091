/*
 * Stand-in for the platform class kd.bos.form.CloseCallBack, written from this project's callers.
 */
package kd.bos.form;

import java.io.Serializable;

/** Names the plug-in (and action id) that is told when a form opened from it closes. */
public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    /** The plug-in to tell (stand-in accessor for the host). */
    public Object plugin() {
        return plugin;
    }
}
