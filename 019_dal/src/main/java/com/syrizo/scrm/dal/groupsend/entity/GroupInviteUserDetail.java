/*
 * Maps group_invite_user_detail with a database-generated id and Lombok accessors. The row stores
 * no send status; GroupInviteUserDetailMapper reads it from the group-send sender record instead.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 邀请进群任务的成员明细：一名成员往一个群邀请一批客户，对应一条群发（msgId 为群发任务 id）
 */
@Data
@Table(name = "group_invite_user_detail")
public class GroupInviteUserDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long taskId;

    /** 为这名成员建的群发任务的 id */
    private Long msgId;

    private String weworkUserNum;

    private String weworkRoomId;

    private Integer planCount;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
