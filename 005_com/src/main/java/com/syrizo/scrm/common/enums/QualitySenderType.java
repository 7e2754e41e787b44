/*
 * Identifies which side sent a message in conversation quality checks. The code is an Integer and
 * is resolved back to a constant by a linear scan in getByType.
 */
package com.syrizo.scrm.common.enums;

/**
 * 会话质检中消息的发送方：员工或客户
 */
public enum QualitySenderType {
    WEWORK_USER(1, "员工"),
    WEWORK_CONTACT(2, "客户");

    private final Integer type;
    private final String desc;

    QualitySenderType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /** type 对应的发送方；没有对应的为 null */
    public static QualitySenderType getByType(Integer type) {
        for (QualitySenderType value : values()) {
            // Comparing from the constant's side keeps a null argument from throwing:
            // getByType(null) matches nothing and returns null.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
