/*
 * Stand-in for the platform class kd.bos.entity.api.ApiResult, written from this project's callers.
 */
package kd.bos.entity.api;

import java.io.Serializable;

/** The result of a platform API call: success, a message and the data. */
public class ApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private Object data;

    /** A successful result carrying the data. */
    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    /** A failed result with its message. */
    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
