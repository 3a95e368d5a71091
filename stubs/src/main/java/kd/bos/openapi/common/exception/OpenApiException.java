/*
 * Stand-in for the platform class kd.bos.openapi.common.exception.OpenApiException, written from this project's callers.
 */
package kd.bos.openapi.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ApiErrorCode;

/** An error answered to an OpenAPI caller: its API error code and message. */
public class OpenApiException extends KDException {

    private static final long serialVersionUID = 1L;

    private final ApiErrorCode apiErrorCode;

    public OpenApiException(ApiErrorCode apiErrorCode, String message, String detail) {
        super(new ErrorCode(apiErrorCode.getCode(), message));
        this.apiErrorCode = apiErrorCode;
    }
}
