/*
 * Maps group_invite_room, one row per target group of an invite task; Lombok supplies the
 * accessors and the id comes from an identity column.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 邀请进群任务的目标群
 */
@Data
@Table(name = "group_invite_room")
public class GroupInviteRoom {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * Id of the owning GroupInviteTask; the room queries look rows up by it.
     */
    private Long taskId;

    private String weworkRoomId;

    private String qrcode;

    /** 这个群计划邀请的人数上限（`limit` 是 SQL 保留字） */
    @Column(name = "`limit`")
    private Integer limit;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
