/*
 * An unchecked exception that carries a UniverseErrorCode, so a handler can map it to a response
 * code. The one-argument constructor uses the code's own message as the exception message.
 */
package com.syrizo.common.exception;

import com.syrizo.common.errorcode.UniverseErrorCode;

/**
 * 业务异常，携带错误码；message缺省为错误码的描述
 */
public class BusinessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final UniverseErrorCode errorCode;

    public BusinessException(UniverseErrorCode errorCode) {
        // errorCode must not be null here, because its message is read while the exception is
        // being built.
        this(errorCode, errorCode.getMessage());
    }

    public BusinessException(UniverseErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BusinessException(UniverseErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public UniverseErrorCode getErrorCode() {
        return errorCode;
    }
}
