/*
 * Maps the WeChat mini-store registration codes -1 to 2 onto constants with a Chinese label, and
 * checks whether a given code is one of them.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信小店注册状态
 */
public enum WxRegisterStatus {
    NO_SEND_OR_INVALID(-1, "未发起或已失效"),
    SUCCESS(0, "注册成功"),
    SUBMITTED_REVIEW(1, "已提交审核"),
    WAIT_SIGN(2, "待签约");

    private final Integer status;
    private final String desc;

    /**
     * Keyed by status and built once when the enum class loads; -1 is an ordinary key here.
     */
    private static final Map<Integer, WxRegisterStatus> MAP = new HashMap<>();

    static {
        for (WxRegisterStatus e : values()) {
            MAP.put(e.status, e);
        }
    }

    WxRegisterStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * Null gives false; any code outside -1 to 2 also gives false.
     */
    public static boolean isExistByStatus(Integer status) {
        return status != null && MAP.containsKey(status);
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
