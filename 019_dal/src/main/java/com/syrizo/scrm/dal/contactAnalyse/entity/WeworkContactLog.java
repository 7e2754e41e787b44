/*
 * Maps one row of wework_contact_log: one add or delete of a contact by a member, with the
 * contact's profile and where the add came from. WeworkContactLogMapper filters these rows by
 * state, plan, channel and radar to attribute adds and count them.
 */
package com.syrizo.scrm.dal.contactAnalyse.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 加好友/删好友日志
 */
@Table(name = "wework_contact_log")
@Getter
@Setter
public class WeworkContactLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private String contactId;

    private String name;

    private String avatar;

    private String corpName;

    private String corpFullName;

    private Integer type;

    private Integer gender;

    private String remark;

    private Integer addWay;

    private String operUserId;

    private String weworkTagIds;

    /**
     * state, planId, planGroupId, channelId and marketingRadarId are the attribution columns that
     * the mapper's queries filter on.
     */
    private String state;

    private Long planId;

    private Long planGroupId;

    private Long channelId;

    private Long marketingRadarId;

    private Date addTime;

    private Integer isDeleted;

    private Date deletedTime;

    private Date createTime;
}
