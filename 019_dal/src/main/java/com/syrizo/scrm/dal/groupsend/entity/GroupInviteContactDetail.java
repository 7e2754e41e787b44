/*
 * Maps group_invite_contact_detail. A row ties one invited customer to the inviting member and the
 * target group, and through msgId to the group-send task that carries the invitation.
 * GroupInviteContactDetailMapper counts sends through that task's details and counts joins through
 * joinStatus.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 邀请进群任务的客户明细：每个被邀请的客户一行，记是否已进群
 */
@Data
@Table(name = "group_invite_contact_detail")
public class GroupInviteContactDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long taskId;

    /** 发给这个客户的群发任务的 id */
    private Long msgId;

    private String contactId;

    private String weworkUserNum;

    private String weworkRoomId;

    /** GroupInviteJoinStatus：0 未入群，1 已入群 */
    private Integer joinStatus;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
