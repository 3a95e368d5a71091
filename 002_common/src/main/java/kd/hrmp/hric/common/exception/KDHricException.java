/*
 * Business exception for initialization. It is built from a plain message, an ErrorCode, or an
 * HRICErrorEnum constant with message arguments and an optional cause.
 */
package kd.hrmp.hric.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hrmp.hric.common.exception.code.HRICErrorEnum;

/**
 * 初始化业务异常
 */
public class KDHricException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public KDHricException(String message) {
        super(message);
    }

    public KDHricException(ErrorCode errorCode) {
        super(errorCode);
    }

    /**
     * error.get() builds a new ErrorCode and loads its message at construction time. The args go
     * to KDBizException with that code.
     */
    public KDHricException(HRICErrorEnum error, Object... args) {
        super(error.get(), args);
    }

    public KDHricException(Throwable cause, HRICErrorEnum error, Object... args) {
        super(cause, error.get(), args);
    }
}
