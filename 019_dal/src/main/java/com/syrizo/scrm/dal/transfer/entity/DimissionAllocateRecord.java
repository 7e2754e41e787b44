/*
 * Entity for dimission_allocate_record, one row per customer or group handed from a departed
 * member to a takeover member. targetId holds a customer or a group id depending on targetType.
 * roomName is @Transient, so generic CRUD skips it and only joined queries fill it.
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
 * 离职分配记录；targetType 1 客户 2 群
 */
@Table(name = "dimission_allocate_record")
@Getter
@Setter
public class DimissionAllocateRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private Integer targetType;

    /**
     * Meaning depends on targetType, so always read the two together.
     */
    private String targetId;

    private String takeoverUserNum;

    private Integer status;

    /**
     * errorCode is stored as a String.
     */
    private String errorCode;

    private String errorMsg;

    private Long createBy;

    private Date createTime;

    /**
     * Kept apart from createTime, so a record can exist before or without an allocation time.
     */
    private Date allocateTime;

    private Date updateTime;

    /** 群名（群记录关联 wework_chat_room） */
    @Transient
    private String roomName;
}
