/*
 * Order-notification targets with the values 1, 2 and 4, one bit each, so a stored int can hold
 * any mix. For example, 3 means the inviter plus the bound employee.
 */
package com.syrizo.scrm.common.enums;

/**
 * 订单通知对象，按位组合
 */
public enum OrderNotifyTargetType {
    INVITE(1, "邀约人"),
    BIND(2, "绑定员工"),
    DESIGNATE(4, "指定员工");

    private final int value;
    private final String desc;

    OrderNotifyTargetType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
