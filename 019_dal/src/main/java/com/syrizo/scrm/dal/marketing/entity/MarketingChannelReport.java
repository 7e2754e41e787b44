/*
 * Maps one visit report in marketing_channel_report for a plan's channel. It stores the visitor's
 * app and account ids (appId, openId, unionId), the linked contact and customer, profile fields,
 * and the IP.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 渠道访问上报
 */
@Table(name = "marketing_channel_report")
@Getter
@Setter
public class MarketingChannelReport {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long channelId;

    private String appId;

    private String openId;

    private String unionId;

    private String contactId;

    private String uniqId;

    private String customerNum;

    private String nickName;

    private String headUrl;

    private Integer sex;

    private String country;

    private String province;

    private String city;

    private String ip;

    /**
     * Stored separately from createTime, so the reported visit time and the time the row was
     * written can differ.
     */
    private Date reportTime;

    private Date createTime;
}
