/*
 * Entity for dimission_wework_user, one row per departed member with counters for customers and
 * groups waiting for and done with allocation. DimissionWeworkUserMapper's update methods shift
 * these counters by a count delta. isPulled marks whether the member's customers and groups have
 * been fetched. weworkUserId is @Transient and filled only by joined queries.
 */
package com.syrizo.scrm.dal.transfer.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 离职成员（待分配客户、群的统计）
 */
@Table(name = "dimission_wework_user")
@Getter
@Setter
public class DimissionWeworkUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    /** 待分配客户数 */
    private Integer waitAllocateCustomerCount;

    /** 待分配群数 */
    private Integer waitAllocateRoomCount;

    /** 已分配客户数 */
    private Integer allocatedCustomerCount;

    /** 已分配群数 */
    private Integer allocatedRoomCount;

    /**
     * Compared by queryByIsPulledAndDimissionTime when picking members to pull.
     */
    private Date dimissionTime;

    /** 是否已拉取离职成员的客户和群：0 否 1 是 */
    private Integer isPulled;

    /**
     * Integer soft-delete flag rather than a boolean.
     */
    private Integer isDeleted;

    private Long createBy;

    private Long updateBy;

    private Date createTime;

    private Date updateTime;

    /** 成员企微userId（查询时关联 wework_user 得到） */
    @Transient
    private String weworkUserId;
}
