/*
 * Turns an error code into the long value written into an ApiResult. A null error code throws
 * NullPointerException.
 */
package com.syrizo.common.utils;

import com.syrizo.common.errorcode.UniverseErrorCode;

/**
 * 错误码工具
 */
public final class ErrorCodeUtil {
    private ErrorCodeUtil() {
    }

    /** 对外返回的错误码 */
    public static long getUniverseErrorCode(UniverseErrorCode errorCode) {
        return errorCode.getCode();
    }
}
