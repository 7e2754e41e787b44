/*
 * Persistent row of the marketing_radar_group table with Lombok-generated accessors; the group
 * mapper reads and writes it by num within corpId, and the database fills id from its identity
 * column on insert.
 */
package com.syrizo.scrm.dal.radar.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 雷达分组：type 0 自建，1 系统
 */
@Table(name = "marketing_radar_group")
@Getter
@Setter
public class MarketingRadarGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String groupName;

    private Integer type;

    private String createby;

    private String updateby;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
