/*
 * Stand-in for the platform class kd.bos.exception.KDException, written from this project's callers.
 */
package kd.bos.exception;

/** The platform's unchecked exception, carrying an {@link ErrorCode}; the message is the code's message with %s args filled. */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message != null && args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            } catch (java.util.IllegalFormatException e) {
                return message;
            }
        }
        return message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
