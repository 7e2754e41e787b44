/*
 * Carries a member's remark change for one customer, plus flags for syncing to the customer
 * center. Both flags default to false rather than null when they are not set.
 */
package com.syrizo.scrm.wework.contact.dto;

import java.util.List;

import lombok.Data;

/**
 * 修改成员对客户的备注（备注名、描述、备注手机号、地区）
 */
@Data
public class ModifyRemarkDto {
    private Long bizId;
    private String corpId;
    private String weworkUserId;
    private String contactId;
    private String remark;
    private String description;
    private List<String> remarkMobiles;
    private String region;
    /** 备注手机号为空时也同步客户中心（清空手机号） */
    private Boolean mod = false;
    /** 同步备注名、渠道、描述到客户中心 */
    private Boolean syncToCustomer = false;
    private String channelNum;
    private Boolean delOldMobile;
}
