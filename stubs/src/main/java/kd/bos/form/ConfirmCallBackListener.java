/*
 * Stand-in for the platform class kd.bos.form.ConfirmCallBackListener, written from this project's callers.
 */
package kd.bos.form;

import java.io.Serializable;

/** Names the plug-in that gets the answer of a confirmation, by callback id. */
public class ConfirmCallBackListener implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String callBackId;
    private final transient Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in that asked (stand-in accessor for the host). */
    public Object plugin() {
        return plugin;
    }
}
