/*
 * Maps the latest follow-up of a member on a customer, with one row per pair kept current by save.
 */
package com.syrizo.scrm.dal.follow.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 成员对客户的最后一次跟进
 */
@Table(name = "wework_user_last_follow")
@Getter
@Setter
public class WeworkUserLastFollow {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private String contactId;

    private Integer type;

    /**
     * Time of the latest follow-up, copied from that follow-up.
     */
    private Date lastFollowTime;

    /**
     * FollowRecord.id of the follow-up this row reflects.
     */
    private Long followRecordId;

    private Long createBy;

    private Date createTime;
}
