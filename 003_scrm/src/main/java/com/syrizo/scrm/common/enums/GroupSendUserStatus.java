/*
 * Tracks the send outcome for each member: -1 for failed, 0 for not sent and 2 for sent. The get
 * method resolves a code through CACHE, which is filled from values().
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum GroupSendUserStatus implements EnumService {

    FAILED(-1, "发送失败"),
    NOT_SEND(0, "未发送"),
    SENT(2, "已发送"),

    ;
    private final int value;
    private final String desc;

    GroupSendUserStatus(int value, String desc) {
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

    private static final Map<Integer, GroupSendUserStatus> CACHE = new HashMap<>();

    static {
        for (GroupSendUserStatus e : GroupSendUserStatus.values()) {
            CACHE.put(e.value, e);
        }
    }

    /**
     * No constant has the code 1, so get(1), like null or any other unlisted code, returns null.
     */
    public static GroupSendUserStatus get(Integer value) {
        return CACHE.get(value);
    }
}
