/*
 * Stand-in for the platform class kd.hr.hbp.common.api.HrApiResponse, written from this project's callers.
 */
package kd.hr.hbp.common.api;

import java.io.Serializable;

/** The answer of an HR service: success (the default), the data, and an error message when it failed. */
public class HrApiResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private T data;
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    /** Set by the service that answers (stand-in: a host service registered in DispatchServiceHelper). */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
