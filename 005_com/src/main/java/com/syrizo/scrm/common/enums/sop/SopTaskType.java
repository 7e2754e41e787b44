/*
 * SOP task kinds keyed by an Integer value. getType scans the constants, and getDescByValue uses
 * it, so an unknown or null value gives null.
 */
package com.syrizo.scrm.common.enums.sop;

/**
 * sop任务类型
 */
public enum SopTaskType {
    GROUP_SEND(1, "群发"),
    CALL(2, "外呼"),
    SMS(3, "短信"),
    TEL_ADD_FRIEND(4, "手机号加好友");

    private final Integer value;
    private final String desc;

    SopTaskType(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /** 按值查找，未知返回null */
    public static SopTaskType getType(Integer value) {
        for (SopTaskType item : values()) {
            // The constant's value is never null, so a null argument falls through to null instead
            // of throwing.
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    public static String getDescByValue(Integer value) {
        SopTaskType type = getType(value);
        // For example, 2 returns the outbound-call label, and 5 returns null.
        return type == null ? null : type.desc;
    }
}
