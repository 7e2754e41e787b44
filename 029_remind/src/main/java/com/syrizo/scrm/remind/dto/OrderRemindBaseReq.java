/*
 * Carries the ids of an order reminder request; validate checks only corpId and weworkUserNum,
 * leaving bizId and refundOrderNum unchecked.
 */
package com.syrizo.scrm.remind.dto;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class OrderRemindBaseReq implements Serializable {
    /**
     * 业务主键ID
     */
    private Long bizId;
    /**
     * CorpID
     */
    private String corpId;
    /**
     * 企微用户ID
     */
    private String weworkUserNum;
    /**
     * 退款单子号
     */
    private String refundOrderNum;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId),"corpId不能为空");
        // isNotEmpty lets a whitespace-only value pass, unlike the isNotBlank check on corpId.
        Preconditions.checkArgument(StringUtils.isNotEmpty(weworkUserNum),"审批人不能为空");

    }
}
