/*
 * Enumerates the three applet audit results, codes 1 to 3, each paired with an event name string
 * as its desc. A status-keyed map built at class load backs isExistByStatus, which only checks
 * membership and does not return the constant.
 */
package com.syrizo.scrm.common.enums.applet;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum WxAppletAuditStatus {

    /**
     * 审核成功
     */
    WEAPP_AUDIT_SUCCESS(1, "weapp_audit_success"),

    /**
     * 审核失败
     */
    WEAPP_AUDIT_FAIL(2, "weapp_audit_fail"),

    /**
     * 审核延后
     */
    WEAPP_AUDIT_DELAY(3, "weapp_audit_delay"),
    ;
    private final Integer status;
    private final String desc;

    WxAppletAuditStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    private static final Map<Integer, WxAppletAuditStatus> MAP = Arrays.stream(WxAppletAuditStatus.values())
            .collect(Collectors.toMap(WxAppletAuditStatus::getStatus, Function.identity()));

    /**
     * A code of 0 or 4 returns false.
     */
    public static boolean isExistByStatus(int type) {
        return MAP.containsKey(type);
    }
}
