/*
 * Request data for creating a customer's fission poster: marketing plan, mode, customer, inviter,
 * channel, WeCom account, poster layout and add-friend outcome, with accessors generated by Lombok
 * @Data.
 */
package com.syrizo.scrm.friendfission.dto;

import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;

import lombok.Data;

import java.util.Date;

@Data
public class CreateBillboardReqDto {
    private Integer model;  // 活码营销-裂变模式

    private MarketingPlan marketingPlan;    // 营销方案

    private String contactId;       // 客户id

    private Long channelId;     // 渠道id

    private String weworkUserNum;       // 企业微信号

    private FissionBillboardDto fissionBillboardDto;    // 海报的配置参数

    /**
     * Primitive, so it is false unless set; Lombok names its accessors isAssistantSuccess and
     * setAssistantSuccess.
     */
    private boolean isAssistantSuccess;     // 加微信助手是否成功   成功为true  不成功为false

    private Date addFriendTime;     // 添加好友成功的时间

    private Integer isNewCustomer;      // 是否新客

    private String pContactId;      // 上级邀请人
}
