/*
 * Lists the request and token error codes, each pairing a numeric value with a Chinese
 * description. Request errors use the 1000 range and token errors use the 2000 range.
 */
package com.syrizo.scrm.system.utils;

public enum ResultCode {
    // 请求相关
    PARAMS_NOT_VALID(1000, "请求参数不合法"),
    BIZ_NOT_EXIST(1001, "商户不存在"),
    BIZ_DISABLED(1002, "商户不可用"),
    USER_NOT_EXIST(1003, "用户不存在"),
    USER_DISABLED(1004, "用户已被禁用"),
    BIZ_USER_NOT_MATCHES(1005, "用户不属于当前商户"),
    PARAMS_NOT_EXIST(1006, "请求参数不存在"),

    // token相关
    TOKEN_IS_BLANK(2000, "token不能为空"),
    TOKEN_NOT_VALID(2001, "token不合法")
    ;

    ResultCode(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    private final int value;
    private final String desc;

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

}
