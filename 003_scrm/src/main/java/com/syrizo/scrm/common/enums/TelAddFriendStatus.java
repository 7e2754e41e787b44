/*
 * Tracks the five stages of a phone-number friend request, coded 0 to 4, and resolves a stored
 * status back to its constant. It does not implement EnumService, so its code is read with
 * getStatus rather than getValue.
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 手机号加好友状态
 */
public enum TelAddFriendStatus {

    TOBE_APPLY(0, "待添加"),
    APPLY_ING(1, "待通过"),
    SUCCESS(2, "已添加"),
    EXPIRE(3, "已过期"),
    FAILED(4, "已失败");


    private final int status;
    private final String desc;

    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    private TelAddFriendStatus(int type, String desc) {
        this.status = type;
        this.desc = desc;
    }

    /**
     * Collectors.toMap throws on a repeated key, so a new constant reusing an existing status code
     * would make class initialization fail.
     */
    private final static Map<Integer, TelAddFriendStatus> MAP = Arrays.stream(TelAddFriendStatus.values())
            .collect(Collectors.toMap(TelAddFriendStatus::getStatus, Function.identity()));

    /**
     * Values outside 0 to 4 return null.
     */
    public static TelAddFriendStatus getTelAddFriendStatus(Integer value) {
        return MAP.get(value);
    }
}
