/*
 * Stand-in for the platform class kd.bos.form.events.MessageBoxClosedEvent, written from this project's callers.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/** A confirmation was answered: its callback id and the answer. */
public class MessageBoxClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, int result) {
        super(source);
        this.callBackId = callBackId;
        this.result = MessageBoxResult.fromValue(result);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
