/*
 * Stand-in for the platform class kd.bos.exception.KDBizException, written from this project's callers.
 */
package kd.bos.exception;

/** A business error shown to the user. */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public static final String BIZ_CODE = "bos.biz.error";

    public KDBizException(String message) {
        super(new ErrorCode(BIZ_CODE, message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
