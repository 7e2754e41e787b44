/*
 * Maps one meeting_share_org row: an org node a meeting is shared with, with soft deletion and
 * audit fields; it pairs with MeetingShareMembers, which holds the individual members.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 会议共享给的部门(组织节点)
 */
@Data
@Table(name = "meeting_share_org")
public class MeetingShareOrg {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long meetingId;

    /** 组织节点 id */
    private Long orgId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
