/*
 * Hands one code from a code set to a customer on behalf of a marketing activity.
 */
package com.syrizo.scrm.marketing.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 从码集里发一个码给客户
 */
@Data
public class BounsAwardReqDto {
    /** 码集 id */
    private Long bounsId;

    /** 发放活动 id */
    private Long marketingId;

    /** 发放活动类型 */
    private Integer marketingType;

    private String contactId;

    private String contactName;

    public void validate() {
        Preconditions.checkArgument(bounsId != null, "兑换码id不能为空");
        Preconditions.checkArgument(marketingId != null, "活动id不能为空");
        // marketingType and contactName are not checked, so they may be null after validation
        // passes.
        Preconditions.checkArgument(StringUtils.isNotBlank(contactId), "客户id不能为空");
    }
}
