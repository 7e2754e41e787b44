/*
 * Defines the retry scopes for resending failed messages, each with an int code. getType(Integer)
 * finds a scope by its code through a map filled once in the static block.
 */
package com.syrizo.scrm.vip.dto.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 会员号群发重发失败消息的范围
 */
public enum MessageSendRetryType {
    /** 重发一个群发任务中全部失败、过期的消息 */
    TASK(1, "任务"),
    /** 重发一条消息 */
    DETAIL(2, "明细");

    private final int type;
    private final String desc;

    MessageSendRetryType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The map is built once when the class loads; an unknown code or null returns null, since
     * HashMap accepts a null key.
     */
    private static final Map<Integer, MessageSendRetryType> CACHE = new HashMap<>();

    static {
        for (MessageSendRetryType each : values()) {
            CACHE.put(each.getType(), each);
        }
    }

    /** 未知类型（含 null）返回 null */
    public static MessageSendRetryType getType(Integer type) {
        return CACHE.get(type);
    }
}
