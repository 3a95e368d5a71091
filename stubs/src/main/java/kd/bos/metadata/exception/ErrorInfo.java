/*
 * Stand-in for the platform class kd.bos.metadata.exception.ErrorInfo, written from this project's callers.
 */
package kd.bos.metadata.exception;

import java.io.Serializable;

/** One error found when a design is saved: the element and the message. */
public class ErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String message;

    public ErrorInfo() {
    }

    public ErrorInfo(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return id == null ? message : id + ": " + message;
    }
}
