/*
 * Holds the three authorization states of an applet, codes 0 to 2, with Lombok generating
 * getStatus and getDesc. A map keyed by status lets isExistByStatus check whether a raw integer is
 * a valid state.
 */
package com.syrizo.scrm.common.enums.applet;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum AppletAuthStatus {
    /**
     * 未授权
     */
    UNAUTHORIZED(0, "未授权"),

    /**
     * 已授权
     */
    AUTHORIZED(1, "已授权"),

    /**
     * 取消授权
     */
    DE_AUTHORIZED(2, "取消授权");

    private final Integer status;
    private final String desc;

    AppletAuthStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * Collectors.toMap throws on duplicate keys, so each constant must keep a distinct status or
     * class loading fails.
     */
    private static final Map<Integer, AppletAuthStatus> MAP = Arrays.stream(AppletAuthStatus.values())
            .collect(Collectors.toMap(AppletAuthStatus::getStatus, Function.identity()));

    public static boolean isExistByStatus(int type) {
        return MAP.containsKey(type);
    }
}
