/*
 * Enumerates approval flow template types, each pairing an integer code with a system tag and a
 * description; getByValue maps a stored code back to its constant.
 */
package com.syrizo.scrm.approval.dto;

/**
 * @desc:审批流程模板类型
 **/

public enum FlowTemplateType {

    /**
     * 线索分配审批
     */
    LEAD_ALLOC(1, "crm", "线索分配审批");

    private Integer value;
    private String sys;
    private String desc;

    FlowTemplateType(int value, String sys, String desc) {
        this.value = value;
        this.sys = sys;
        this.desc = desc;
    }

    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public String getSys() {
        return sys;
    }

    /**
     * Scans the constants in declaration order; value must be non-null because equals is called on
     * it, and an unmatched code such as 2 returns null.
     */
    public static FlowTemplateType getByValue(Integer value) {
        for (FlowTemplateType item : FlowTemplateType.values()) {
            if (value.equals(item.getValue())) {
                return item;
            }
        }
        return null;
    }
}
