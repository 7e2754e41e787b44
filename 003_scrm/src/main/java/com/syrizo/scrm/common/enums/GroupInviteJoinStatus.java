/*
 * Records whether an invited person has joined the group, 0 for not joined and 1 for joined, with
 * get mapping a code back to its constant.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum GroupInviteJoinStatus implements EnumService {

    NOT_SEND(0, "未入群"),
    SENT(1, "已入群"),

    ;
    private final int value;
    private final String desc;

    GroupInviteJoinStatus(int value, String desc) {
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

    private static final Map<Integer, GroupInviteJoinStatus> CACHE = new HashMap<>();

    static {
        for (GroupInviteJoinStatus e : GroupInviteJoinStatus.values()) {
            CACHE.put(e.value, e);
        }
    }

    /**
     * Accepts an Integer, so null or an unlisted code such as 2 returns null.
     */
    public static GroupInviteJoinStatus get(Integer value) {
        return CACHE.get(value);
    }
}
