/*
 * Row of marketing_radar_detail attaching a tag id or member num to a radar through
 * marketingRadarNum. A radar can have many rows of each type.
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
 * 雷达明细：type 1 点击打的标签（fk_num 为标签 id），type 2 按指定成员加好友的成员（fk_num 为成员编号）
 */
@Table(name = "marketing_radar_detail")
@Getter
@Setter
public class MarketingRadarDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String marketingRadarNum;

    /**
     * Always a String, whether it holds a tag id or a member num, as set by type.
     */
    private String fkNum;

    private Integer type;

    /**
     * A String, like the audit fields of MarketingRadar, not the Long used by most other entities.
     */
    private String createBy;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
