/*
 * Stand-in for the platform class kd.bos.exception.ErrorCode, written from this project's callers.
 */
package kd.bos.exception;

import java.io.Serializable;

/** An error code with its message. */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
