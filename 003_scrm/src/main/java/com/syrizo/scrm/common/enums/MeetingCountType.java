/*
 * Names the meeting head counts that are reported, codes 1 to 4: expected and actual notified
 * people, people who joined, and people not yet joined. The get method maps a code back to its
 * constant through CACHE.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum MeetingCountType implements EnumService {

    PREDICT_REMIND_NUM(1, "预计通知人数"),
    REAL_REMIND_NUM(2, "实际通知人数"),
    JOIN_NUM(3, "入会人数"),
    UNJOIN_MEETING(4, "截止当前未入会人数"),

    ;
    private final int value;
    private final String desc;
    MeetingCountType(int value, String desc) {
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

    private static final Map<Integer, MeetingCountType> CACHE = new HashMap<>();

    static {
        for(MeetingCountType item : MeetingCountType.values()) {
            CACHE.put(item.getValue(), item);
        }
    }

    /**
     * Returns null for any code outside 1 to 4.
     */
    public static MeetingCountType get(int status) {
        return CACHE.get(status);
    }

}
