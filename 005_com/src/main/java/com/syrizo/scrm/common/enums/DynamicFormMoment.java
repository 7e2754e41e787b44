/*
 * When a dynamic form attaches tags, stored in dynamic_form_tag.attach_moment: 1 when the form is
 * opened, 2 when it is submitted.
 */
package com.syrizo.scrm.common.enums;

/**
 * 动态表单打标签的时机（dynamic_form_tag.attach_moment）
 */
public enum DynamicFormMoment {
    OPEN_FORM(1, "打开表单"),
    SUBMIT_FORM(2, "提交表单");

    private final int value;
    private final String desc;

    DynamicFormMoment(int value, String desc) {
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
