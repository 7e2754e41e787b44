/*
 * Dynamic form status values: 0 for a new draft, 1 once released, 2 once past the end time.
 */
package com.syrizo.scrm.common.enums;

/**
 * 动态表单状态：新建为草稿，发布后为已发布，过了截止时间为已结束
 */
public enum DynamicFormStatus {
    DRAFT(0, "草稿"),
    RELEASE(1, "已发布"),
    END(2, "已结束");

    private final int value;
    private final String desc;

    DynamicFormStatus(int value, String desc) {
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
