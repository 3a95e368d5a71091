/*
 * Stand-in for the platform class kd.bos.entity.operate.result.OperationResult, written from this project's callers.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** The outcome of an operation: success, a message, and the ids of the objects it handled. */
public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    private boolean showMessage = true;

    /** Whether the form shows the user the operation's outcome (a plug-in may turn it off). */
    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
