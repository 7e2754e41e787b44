/*
 * Pairs voice-call error codes with Chinese messages. Unlike the sibling enums, it is keyed by a
 * string code and does not implement EnumService.
 */
package com.syrizo.scrm.call.enums;

import java.util.HashMap;
import java.util.Map;

public enum  VoiceCallErrorEnum {
    /**
     * 语音外呼异常
     */
    VOICE_CALL_ERROR("VoiceCallError", "语音外呼异常"),
    /**
     * 执行结果为空
     */
    EMPTY_RESULT("EmptyResult", "执行结果为空");

    private String code;

    private String msg;

    VoiceCallErrorEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    private static final Map<String, VoiceCallErrorEnum> cache;

    static {
        cache = new HashMap<>();
        for (VoiceCallErrorEnum t : VoiceCallErrorEnum.values()) {
            cache.put(t.getCode(), t);
        }
    }

    /**
     * Matches the code exactly and case-sensitively in a map built at class load. For example
     * "EmptyResult" gives EMPTY_RESULT, while "emptyresult" or null gives null.
     */
    public static VoiceCallErrorEnum get(String code) {
        return cache.get(code);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
