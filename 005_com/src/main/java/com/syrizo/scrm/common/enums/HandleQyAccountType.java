/*
 * Whether to open (1) or close (2) a member's corp account, with a lookup by value.
 */
package com.syrizo.scrm.common.enums;

/**
 * 开通/关闭成员的企业账号
 */
public enum HandleQyAccountType {
    OPEN(1, "开通"),
    CLOSE(2, "关闭");

    private final Integer value;
    private final String desc;

    HandleQyAccountType(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /** 值对应的类型, 没有时为 null */
    public static HandleQyAccountType get(Integer value) {
        for (HandleQyAccountType item : values()) {
            // The boxed Integer values are compared with equals, so any Integer equal to 1 or 2
            // matches, while null or an unknown value returns null.
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
