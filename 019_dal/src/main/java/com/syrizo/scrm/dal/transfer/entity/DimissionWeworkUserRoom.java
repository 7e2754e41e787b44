/*
 * Entity for dimission_wework_user_room, one row per group of a departed member, recording the
 * takeover member and allocation time. name, buildRoomTime and roomStatus are @Transient, so
 * generic CRUD ignores them and only joined queries fill them.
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
 * 离职成员的客户群；status 0 待分配 1 已分配
 */
@Table(name = "dimission_wework_user_room")
@Getter
@Setter
public class DimissionWeworkUserRoom {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private String weworkRoomId;

    private String takeoverUserNum;

    /**
     * 0 means waiting here, unlike the -1 used for customers.
     */
    private Integer status;

    private Date allocateTime;

    private Long updateBy;

    private Date createTime;

    private Date updateTime;

    /** 群名（关联 wework_chat_room） */
    @Transient
    private String name;

    /** 建群时间（关联 wework_chat_room） */
    @Transient
    private Date buildRoomTime;

    /** 群状态（关联 wework_chat_room） */
    @Transient
    private Integer roomStatus;
}
