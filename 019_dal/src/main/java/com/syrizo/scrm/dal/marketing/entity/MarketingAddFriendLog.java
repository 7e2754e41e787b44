/*
 * Maps one add-friend (help) event of a fission plan in marketing_add_friend_log. It records which
 * contact added which member through which channel, the contact the help counted toward, and
 * whether it succeeded.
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
 * 裂变活动的加好友（助力）记录
 */
@Table(name = "marketing_add_friend_log")
@Getter
@Setter
public class MarketingAddFriendLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private String planNum;

    private Long channelId;

    private String weworkUserNum;

    private String contactId;

    /** 被助力的客户 */
    private String pContactId;

    private Date addFriendTime;

    private Boolean isNewCustomer;

    /** 是否助力成功 */
    private Boolean isSuccess;

    private Integer isDeleted;

    private Date deleteTime;

    private Date createTime;

    private Date updateTime;
}
