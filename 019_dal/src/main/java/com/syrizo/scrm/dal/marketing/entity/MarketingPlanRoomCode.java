/*
 * Maps one code of a group-chat activity in marketing_plan_room_code, attached to a plan group.
 * planCodeType decides which columns describe the code: the room id, QR image and expiry for type
 * 1, and the live code and its description for type 2.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 群活动的码：plan_code_type 1 群二维码（room_id、room_qrcode、expire_time），2 企微群活码（live_code）
 */
@Table(name = "marketing_plan_room_code")
@Getter
@Setter
public class MarketingPlanRoomCode {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long planGroupId;

    private Integer planCodeType;

    private String roomId;

    private String roomName;

    private String roomQrcode;

    private String liveCode;

    private String liveCodeDesc;

    private Date expireTime;

    private Integer codeStatus;

    /**
     * Read together with MarketingPlanRoomCodeJoinLog, where each row carrying this code's id
     * takes one visit slot.
     */
    private Long maxScanCount;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
