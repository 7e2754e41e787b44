/*
 * Maps one row of wework_contact_relation: one member-customer friendship with the member's
 * remark, description, remark corp, region, tag and mobile counts, add way and time, zombie-fan
 * and deletion state, and audit fields.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 员工与客户的好友关系
 */
@Table(name = "wework_contact_relation")
@Getter
@Setter
public class WeworkContactRelation {
    /**
     * Identity column filled by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /**
     * The pair weworkUserId and contactId names the two sides of the friendship.
     */
    private String weworkUserId;

    private String contactId;

    private String unionId;

    private String remark;

    private String description;

    private String remarkCorpName;

    private String region;

    /**
     * tagCount and mobileCount are stored counts; nothing in this class keeps them in step with
     * tag or mobile rows.
     */
    private Integer tagCount;

    private Integer mobileCount;

    private String operUserId;

    /**
     * addWay is an Integer code stored as given, with addTime recording when the friendship began.
     */
    private Integer addWay;

    private Date addTime;

    private Integer isZombieFans;

    /**
     * zombieFansTime pairs with the isZombieFans flag, recording when that state was set.
     */
    private Date zombieFansTime;

    @Transient
    private String weworkUserAndContactId;

    private Integer isDeleted;

    /**
     * deletedTime pairs with isDeleted, recording when the relation was marked deleted.
     */
    private Date deletedTime;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
