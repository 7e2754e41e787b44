/*
 * Audit result codes with descriptions. Code 0 means passed and the no-record state is 4, so a
 * default 0 reads as passed; no lookup by code is defined.
 */
package com.syrizo.scrm.enums;

/**
 * 小程序提交审核的整体结果状态
 */
public enum AuditStatus {
    AUDIT_PASSED(0, "通过"),
    AUDIT_NOT_PASSED(1, "失败"),
    AUDIT_DELAYED(2, "提交后延期"),
    AUDIT_IN_PROGRESS(3, "审核中"),
    NONE(4, "无提交审核记录");

    private Integer status;
    private String desc;

    AuditStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
