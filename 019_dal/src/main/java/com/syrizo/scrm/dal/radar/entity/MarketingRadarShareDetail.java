/*
 * Row of marketing_radar_share_detail, one per share of a radar, tying marketingRadarNum to the
 * sharing user, the sharing member and the shared URL; the share detail mapper reads these rows by
 * num, by sharer and as name maps.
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
 * 雷达分享记录
 */
@Table(name = "marketing_radar_share_detail")
@Getter
@Setter
public class MarketingRadarShareDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String marketingRadarNum;

    private Long shareUserId;

    private String shareWeworkUserNum;

    private String shareUrl;

    private Date createTime;
}
