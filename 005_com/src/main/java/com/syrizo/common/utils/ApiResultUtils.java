/*
 * Builds ApiResult values. Success gets code 200 and message success. An error gets its code from
 * ErrorCodeUtil and, by default, the error code's own message; data stays null in both cases.
 */
package com.syrizo.common.utils;

import com.syrizo.common.errorcode.UniverseErrorCode;

/**
 * 构建接口返回结果
 */
public final class ApiResultUtils {
    /** 成功的返回码 */
    public static final long SUCCESS_CODE = 200L;

    private ApiResultUtils() {
    }

    /** 成功的返回结果 */
    public static ApiResult buildApiResult() {
        return new ApiResult(SUCCESS_CODE, "success", null);
    }

    public static ApiResult error(UniverseErrorCode errorCode) {
        return error(errorCode, errorCode.getMessage());
    }

    public static ApiResult error(UniverseErrorCode errorCode, String msg) {
        return new ApiResult(ErrorCodeUtil.getUniverseErrorCode(errorCode), msg, null);
    }
}
