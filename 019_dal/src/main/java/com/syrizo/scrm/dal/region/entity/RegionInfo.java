/*
 * Row of region_info holding a named region with longitude and latitude stored as strings; the
 * region info mapper finds it by region within corpId or loads a set by id, and the database
 * assigns id on insert.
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
 * 组织节点的地区
 */
@Table(name = "region_info")
@Getter
@Setter
public class RegionInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String name;

    private String region;

    private String longitude;

    private String latitude;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
