/*
 * Carries one customer of a member with the customer's profile, the member's remark, flags and
 * customer number, and derives a display name from remark and nickname.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * 员工的一个客户：客户信息及员工对他的备注
 */
@Data
public class UserContactInfo {
    private String weworkUserId;
    private String contactId;
    /** 客户的微信昵称 */
    private String originName;
    private String remark;
    private String avatar;
    /** 客户类型：1 微信用户，2 企业微信用户 */
    private Integer externalType;
    private String corpName;
    private String corpFullName;
    private Integer isDeleted;
    private Integer isZombieFans;

    /** 客户编号 */
    private String customerNum;

    /** 员工给的备注，没有时为客户的微信昵称 */
    public String getRemarkFirst() {
        // Blankness is tested on the trimmed remark, but the remark is returned untrimmed: remark
        // "  " falls back to originName, while remark " Bob " returns " Bob ". A null originName
        // can still make the result null.
        return remark != null && !remark.trim().isEmpty() ? remark : originName;
    }
}
