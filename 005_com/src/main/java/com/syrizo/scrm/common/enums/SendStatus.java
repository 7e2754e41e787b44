/*
 * Send states shared by mass-send tasks, their details and member records. A static map resolves
 * an int code to a state, and getTypeForWeb folds the internal pre-query state into the pending
 * state that pages show.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 群发任务、群发明细与成员发送记录的发送状态。
 * 顺序有意义：小于 SENDING 的任务尚未开始发送（可改、可删），ALREADY_SEND 之后为终态。
 */
public enum SendStatus implements EnumService {
    /** 已建任务，待按条件查询发送对象（发送时间未到） */
    TO_BE_QUERY(0, "待查询"),
    /**
     * The values rise with declaration order, from 0 to 5, so comparing value and comparing
     * ordinal give the same order.
     */
    TO_BE_SEND(1, "待发送"),
    SENDING(2, "发送中"),
    ALREADY_SEND(3, "已发送"),
    SEND_FAIL(4, "发送失败"),
    ALREADY_EXPIRE(5, "已过期");

    private final int value;
    private final String desc;

    SendStatus(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /**
     * The static block below fills this map. Because the field is declared first, the map exists
     * when that loop runs.
     */
    private final static Map<Integer, SendStatus> CACHE = new HashMap<>();

    static {
        for (SendStatus each : values()) {
            CACHE.put(each.getValue(), each);
        }
    }

    /**
     * 未知状态（含 null）返回 null
     */
    public static SendStatus getType(Integer value) {
        return CACHE.get(value);
    }

    /**
     * 给页面展示的状态：待查询对页面而言就是待发送，其余同 getType
     */
    public static SendStatus getTypeForWeb(Integer value) {
        SendStatus type = getType(value);
        // Only TO_BE_QUERY is remapped. For example, 0 becomes TO_BE_SEND, 4 stays SEND_FAIL, and
        // an unknown or null code stays null.
        return type == TO_BE_QUERY ? TO_BE_SEND : type;
    }
}
