/*
 * Maps one row tying a customer's WeChat and WeCom identities, channel and bjy profile to the
 * encrypted link parameter of a meeting.
 */
package com.syrizo.scrm.dal.meeting.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 客户与会议链接加密参数(customerStr，即 param_encry.num)的关系；appId/openId 为 "-1" 的是渠道邀请链接的模板
 */
@Table(name = "meeting_customer_param_encry_relation")
@Getter
@Setter
public class MeetingCustomerParamEncryRelation {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long meetingId;

    /**
     * Holds "-1", together with openId, on channel template rows, so code reading appId has to
     * tell those rows apart from real customers.
     */
    private String appId;

    private String openId;

    private String unionId;

    private String contactId;

    private Long channelId;

    private String encryNum;

    private String bjyName;

    private String bjyNumber;

    private String bjyAvatar;

    private Integer watchType;
}
