/*
 * Draft flag of a plan, stored in marketing_plan.is_draft: 0 is formal, 1 is a draft.
 */
package com.syrizo.scrm.common.enums;

/**
 * 计划是否草稿（marketing_plan.is_draft）
 */
public enum IsDraft {
    NOT_DRAFT(0, "正式"),
    IS_DRAFT(1, "草稿");

    private final int value;

    private final String desc;

    IsDraft(int value, String desc) {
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
