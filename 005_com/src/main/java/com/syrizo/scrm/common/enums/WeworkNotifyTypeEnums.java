/*
 * WeChat Work notification types, each keyed by an int code. get() scans the constants, and
 * getWeworkNotifyTypeDesc builds on it, so an unknown or null code gives null from both.
 */
package com.syrizo.scrm.common.enums;

/**
 * 企业微信通知类型
 */
public enum WeworkNotifyTypeEnums implements EnumService {
    MAKE_DEAL_NOTIFY(1, "成单喜报"),
    SELL_DAILY_NOTIFY(2, "销售日报"),
    LEADS_BIND_NOTIFY(3, "线索分配提醒"),
    LEADS_UNBIND_NOTIFY(4, "线索回收提醒");

    private final int value;
    private final String desc;

    WeworkNotifyTypeEnums(int value, String desc) {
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

    /** null 或未知编码得 null */
    public static WeworkNotifyTypeEnums get(Integer value) {
        // This guard is needed because the comparison below unboxes value, and a null would throw
        // a NullPointerException there.
        if (value == null) {
            return null;
        }
        for (WeworkNotifyTypeEnums item : values()) {
            // The constant's value is a primitive int, so the Integer is unboxed and compared
            // numerically, not by reference.
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }

    public static String getWeworkNotifyTypeDesc(Integer value) {
        // For example, 3 returns the leads-assignment label, while 9 or null returns null.
        WeworkNotifyTypeEnums item = get(value);
        return item == null ? null : item.desc;
    }
}
