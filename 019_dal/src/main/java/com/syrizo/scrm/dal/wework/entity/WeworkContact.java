/*
 * Maps one row of wework_contact: one external contact per merchant and corp, with profile fields,
 * mobile, channel and customer numbers, member count and soft-delete flag.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 外部联系人(客户)
 */
@Table(name = "wework_contact")
@Getter
@Setter
public class WeworkContact {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * num is a separate String key from both the numeric id and the external contactId.
     */
    private String num;

    private Long bizId;

    private String corpId;

    /**
     * contactId is the contact's external id; relation rows and DTOs elsewhere join on it.
     */
    private String contactId;

    private String unionid;

    private String name;

    private String avatar;

    private Integer gender;

    private Integer type;

    private String position;

    private String corpName;

    private String corpFullName;

    /**
     * externalProfile is a single String column, so any structured profile is kept as text.
     */
    private String externalProfile;

    private String mobile;

    /**
     * channelNum and customerNum link by number rather than by numeric id.
     */
    private String channelNum;

    private String customerNum;

    /** 客户在企业微信的数字id */
    private String weworkDigitId;

    /**
     * Stored count of members who have this contact; ContactWeworkUserDto carries the values used
     * to update it.
     */
    private Integer weworkUserCount;

    /**
     * Soft-delete flag, stored as a nullable Integer.
     */
    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
