/*
 * Business exception that carries only a message for the user.
 */
package kd.hrmp.hric.common.exception;

import kd.bos.exception.KDBizException;

/**
 * 与常规初始化异常区分处理的业务异常(消息直接展示给用户)
 */
public class HricDifBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public HricDifBizException(String message) {
        super(message);
    }
}
