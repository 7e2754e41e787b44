/*
 * Row of region_plan_friends_limit storing limitNum for one member within a plan and group; the
 * friends-limit mapper lists a group's rows, inserts in batches, removes by row id and returns a
 * single member's limitNum or null.
 */
package com.syrizo.scrm.dal.region.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 成员每天在计划里加好友的上限
 */
@Table(name = "region_plan_friends_limit")
@Getter
@Setter
public class RegionPlanFriendsLimit {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long planGroupId;

    private String weworkUserNum;

    private Integer limitNum;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
