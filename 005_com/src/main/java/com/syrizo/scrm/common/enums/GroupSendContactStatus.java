/*
 * Receive status of a customer or a customer group in an enterprise group send, with lookups by
 * stored value and by description text.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 企业群发中一个客户（或客户群）的接收状态：0-3 为企业微信群发结果的 status，其后为本系统的状态。
 * 描述也用作明细的发送结果说明，getByDesc 由说明找回状态。
 */
public enum GroupSendContactStatus implements EnumService {
    NOT_SEND(0, "未发送"),
    SENT(1, "已发送"),
    NOT_FRIEND(2, "客户不是好友"),
    LIMITED(3, "客户已收到其他群发消息"),
    FAILED(4, "发送失败"),
    STOP_SEND(5, "已停止发送");

    private final int value;
    private final String desc;

    GroupSendContactStatus(int value, String desc) {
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
     * Two indexes filled together in the static block, one by value and one by description; all
     * descriptions differ, so no entry overwrites another.
     */
    private final static Map<Integer, GroupSendContactStatus> CACHE = new HashMap<>();
    private final static Map<String, GroupSendContactStatus> DESC_CACHE = new HashMap<>();

    static {
        for (GroupSendContactStatus each : values()) {
            CACHE.put(each.getValue(), each);
            DESC_CACHE.put(each.getDesc(), each);
        }
    }

    /** 未知状态（含 null）返回 null */
    public static GroupSendContactStatus get(Integer value) {
        // For example, get(3) gives LIMITED; HashMap allows a null key, so get(null) returns null
        // rather than throwing.
        return CACHE.get(value);
    }

    /** 说明与某个状态的描述完全相同时为该状态，否则 null */
    public static GroupSendContactStatus getByDesc(String desc) {
        // Exact match only, so a description with extra spaces or different wording gives null;
        // null is checked first and also gives null.
        return desc == null ? null : DESC_CACHE.get(desc);
    }
}
