/*
 * Lists the states of an SOP stage calculation record, each pairing a numeric code with a
 * description.
 */
package com.syrizo.scrm.sop.enums;

/**
 * SOP 阶段圈客计算记录(SopStageCalculate)的状态
 */
public enum CalculateStatusEnum {
    IN_CAL(0, "计算中"),
    CAL_DONE(1, "计算完成"),
    CAL_USED(2, "计算结果已使用"),
    ;

    private final Integer status;
    private final String desc;

    CalculateStatusEnum(Integer status, String desc) {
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
