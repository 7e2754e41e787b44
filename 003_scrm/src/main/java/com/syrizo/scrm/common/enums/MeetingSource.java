/*
 * Enumerates three meeting source kinds with codes 0 to 2; get turns a stored code back into its
 * constant through a map built once at class load.
 */
package com.syrizo.scrm.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum MeetingSource implements EnumService {
    WEWORK_FRIEND(0, "企业微信好友"),
    OTHER_EXTERNAL(1, "其他外部邀请"),
    CHANNEL(2, "渠道"),
    ;

    private final int value;
    private final String desc;

    MeetingSource(int value, String desc) {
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

    private final static Map<Integer, MeetingSource> CACHE = new HashMap<>();

    static {
        for (MeetingSource each : values()) {
            CACHE.put(each.getValue(), each);
        }
    }


    /**
     * Unknown codes give null, so get(5) returns null and callers must check the result.
     */
    public static MeetingSource get(int status) {
        return CACHE.get(status);
    }
}
