/*
 * Ways of choosing mass-send recipients, each with an int code. A static map filled once from
 * values() lets getByType resolve a code, including null, without scanning.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 群发的发送对象怎么选出：按条件筛客户、筛客户群、按渠道活码筛客户；DEFAULT 为直接给定的成员与对象
 */
public enum QueryType {
    DEFAULT(0, "指定对象"),
    CONTACT(1, "客户"),
    CHAT_ROOM(2, "客户群"),
    QRCODE(3, "渠道活码");

    private final int type;
    private final String desc;

    QueryType(int type, String desc) {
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
     * The static block below fills this map. The field is declared first, so it exists before that
     * loop runs.
     */
    private final static Map<Integer, QueryType> CACHE = new HashMap<>();

    static {
        for (QueryType each : values()) {
            CACHE.put(each.getType(), each);
        }
    }

    /** 未知类型（含 null）返回 null */
    public static QueryType getByType(Integer type) {
        // For example, getByType(3) returns QRCODE and getByType(7) returns null.
        return CACHE.get(type);
    }
}
