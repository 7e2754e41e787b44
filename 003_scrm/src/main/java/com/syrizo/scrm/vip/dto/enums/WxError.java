/*
 * Maps the WeWork error codes related to sending messages to user-facing reasons; getReasonStr
 * looks a code up in a map built once from all constants.
 */
package com.syrizo.scrm.vip.dto.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 企业微信返回的错误码中与发消息有关的，各带给用户看的原因
 */
public enum WxError {
    INVALID_USERID(40003, "无效的成员"),
    INVALID_EXTERNAL_USERID(40096, "不合法的客户"),
    NO_CONTACT_TO_SEND(41048, "无可发送的客户"),
    API_FREQ_OUT_OF_LIMIT(45009, "调用过于频繁，请稍后再试"),
    API_CONCURRENT_OUT_OF_LIMIT(45033, "并发调用过多，请稍后再试"),
    API_UNAUTHORIZED(48002, "没有发送权限"),
    NO_PRIVILEGE(60011, "成员不在应用可见范围内"),
    NOT_FRIEND(84061, "客户不是好友");

    private final int code;
    private final String reason;

    WxError(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Collectors.toMap throws if two constants share a code, which would fail class
     * initialization, so codes must stay unique.
     */
    private static final Map<Integer, WxError> CACHE = Arrays.stream(values())
            .collect(Collectors.toMap(WxError::getCode, Function.identity()));

    /**
     * 错误码对应的原因；不认识的错误码得空串
     */
    public static String getReasonStr(int code) {
        WxError error = CACHE.get(code);
        // An unknown code yields an empty string rather than null; for example, 40003 gives its
        // listed reason and 12345 gives the empty string.
        return error == null ? "" : error.getReason();
    }
}
