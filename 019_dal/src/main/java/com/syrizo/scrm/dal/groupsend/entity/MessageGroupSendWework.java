/*
 * Maps message_group_send_wework with a database-generated id and Lombok accessors.
 * GroupInviteUserDetailMapper takes invite members' send status from these rows.
 * GroupSendWeworkDto holds the task, member and time used to mark one sender as sent.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 群发任务的发送成员：每个任务每个发送成员一行，记这名成员是否已发送
 */
@Data
@Table(name = "message_group_send_wework")
public class MessageGroupSendWework {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long taskId;

    /** 发送成员编号 */
    private String sendWeworkNum;

    /** SendStatus：待发送，或成员已发送 */
    private Integer sendStatus;

    private Date sendTime;

    private Date deadline;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
