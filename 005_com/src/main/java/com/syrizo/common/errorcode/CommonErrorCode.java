/*
 * Lists the shared error codes 1 to 6, each with a message. ApiResultUtils and BusinessException
 * take them through the UniverseErrorCode interface.
 */
package com.syrizo.common.errorcode;

/**
 * 通用错误码
 */
public enum CommonErrorCode implements UniverseErrorCode {
    SYSTEM_ERROR(1, "系统错误"),
    PARAM_ERROR(2, "参数错误"),
    BUSINESS_ERROR(3, "业务处理失败"),
    NO_LOGIN(4, "用户未登录"),
    PERMISSION_DENY(5, "没有权限"),
    SIGN_INVALIDATE(6, "签名校验失败");

    private final int code;
    private final String message;

    CommonErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
