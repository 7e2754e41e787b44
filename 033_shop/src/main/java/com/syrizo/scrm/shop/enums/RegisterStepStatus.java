/*
 * Status of a shop-opening step, from 0 (waiting to start) through review and scan to success or
 * failure; MAP indexes the constants by status for isExistByStatus.
 */
package com.syrizo.scrm.shop.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 开店步骤状态
 */
public enum RegisterStepStatus {
    WAIT_START(0, "待开始"),
    PENDING(1, "审核中"),
    WAIT_SCAN(2, "待扫码"),
    SUCCESS(3, "成功"),
    FAIL(4, "失败");

    private final Integer status;
    private final String desc;

    private static final Map<Integer, RegisterStepStatus> MAP = new HashMap<>();

    static {
        for (RegisterStepStatus e : values()) {
            MAP.put(e.status, e);
        }
    }

    RegisterStepStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * Status 0 is a valid code and returns true; only null and codes outside 0 to 4 return false.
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
