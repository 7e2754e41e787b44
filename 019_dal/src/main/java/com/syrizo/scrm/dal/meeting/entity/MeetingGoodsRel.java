/*
 * Maps one meeting_goods_rel row linking a goods product to a meeting room, with its bjy goods id
 * and status. meetingTitle is @Transient, so it is not mapped to a column of this table.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;

/**
 * 直播间关联的商品
 */
@Data
@Table(name = "meeting_goods_rel")
public class MeetingGoodsRel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long meetingId;

    private String roomId;

    private String goodsProductId;

    /** 百家云直播间商品 id */
    private String bjyGoodsId;

    /**
     * Detail page address, also carried as goodsDetailUrl in MeetingGoodsRelDto.
     */
    private String goodsDetailUrl;

    /** 1-关联中 0-已取消, 见 YnEnum */
    private Integer status;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /** 直播标题(联表查询带出) */
    @Transient
    private String meetingTitle;
}
