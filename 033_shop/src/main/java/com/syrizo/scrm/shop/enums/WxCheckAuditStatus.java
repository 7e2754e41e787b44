/*
 * Maps the integer audit codes 0 to 4 of WeChat store opening onto constants with a Chinese label,
 * and checks whether a code is known.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信开店审核状态
 */
public enum WxCheckAuditStatus {
    NOT_OPERABLE(0, "不可操作"),
    NORMAL_OPERABLE(1, "可操作"),
    SUBMITTED_REVIEW(2, "已提交审核"),
    SUCCESS(3, "审核成功"),
    REVIEW_FAILED_REJECTED(4, "审核失败/驳回");

    private final Integer status;
    private final String desc;

    /**
     * Filled once in the static block, keyed by status; the five codes are distinct, so no entry
     * overwrites another.
     */
    private static final Map<Integer, WxCheckAuditStatus> MAP = new HashMap<>();

    static {
        for (WxCheckAuditStatus e : values()) {
            MAP.put(e.status, e);
        }
    }

    WxCheckAuditStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * A null status returns false rather than being looked up.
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
