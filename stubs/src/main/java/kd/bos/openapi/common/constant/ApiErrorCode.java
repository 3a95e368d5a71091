/*
 * Stand-in for the platform class kd.bos.openapi.common.constant.ApiErrorCode, written from this project's callers.
 */
package kd.bos.openapi.common.constant;

/** Error codes of the OpenAPI answers. */
public enum ApiErrorCode {

    Data_Invalid("400"),
    Data_NotFound("404"),
    HTTP_NOT_ACCEPTABLE("406");

    private final String code;

    ApiErrorCode(String code) {
        this.code = code;
    }

    /** The code the OpenAPI answer carries. */
    public String getCode() {
        return code;
    }
}
