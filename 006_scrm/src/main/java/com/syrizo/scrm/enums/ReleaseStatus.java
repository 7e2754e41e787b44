/*
 * Gives release states their codes: 0 to 2 for not released, success and failure. 85019 and 85020
 * stand for no version under review and a review state that does not allow release; there is no
 * lookup by code.
 */
package com.syrizo.scrm.enums;

/**
 * 微信接口调用发布状态
 */

public enum ReleaseStatus {
    /**
     * 未发布
     */
    NOT_RELEASED(0, "未发布"),
    /**
     * 成功
     */
    SUCCESSFUL(1, "成功"),
    /**
     * 失败
     */
    FAILED(2, "失败"),
    /**
     * 没有审核版本
     */
    NO_REVIEW_VERSION(85019, "没有审核版本"),
    /**
     * 审核状态未满足发布
     */
    REVIEW_STATUS_NOT_MET_FOR_RELEASE(85020, "审核状态未满足发布");

    private Integer status;
    private String desc;

    ReleaseStatus(Integer status, String desc) {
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
