/*
 * Maps a row of app_review: one merchant corp's request to open an app, given by appId and
 * applyInfo, plus the reviewer's outcome in status and the review fields.
 */
package com.syrizo.scrm.dal.app.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商户开通应用的申请及其审核
 */
@Table(name = "app_review")
@Getter
@Setter
public class AppReview {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String corpName;

    private Long appId;

    /** 0 待审核，1 已通过，2 已驳回 */
    private Integer status;

    private String applyInfo;

    private String reviewPhone;

    private Date reviewTime;

    private String reviewUserName;

    private String reviewDesc;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    /**
     * Unlike the other app entities, this one has no updateBy field, so an update records only the
     * time.
     */
    private Date updateTime;
}
