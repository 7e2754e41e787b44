/*
 * Notice types keyed by integer code, each with a description, and looked up from a code through
 * getByType.
 */
package com.syrizo.scrm.common.enums;

/**
 * 提醒通知类型
 */
public enum NoticeType {
    CALL_TASK(1, "外呼任务"),
    CRM_APPOINTMENT(2, "CRM预约跟进"),
    SOP_TASK(3, "SOP任务");

    private final Integer type;
    private final String desc;

    NoticeType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /** 按类型查找，未知或null返回null */
    public static NoticeType getByType(Integer type) {
        for (NoticeType item : values()) {
            // equals compares values, so any boxed Integer 3, cached or not, finds SOP_TASK, while
            // a null argument never matches.
            if (item.type.equals(type)) {
                return item;
            }
        }
        return null;
    }
}
