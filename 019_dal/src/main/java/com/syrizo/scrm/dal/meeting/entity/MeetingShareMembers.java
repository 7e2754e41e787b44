/*
 * Maps one meeting_share_members row: a member a meeting is shared with, scoped by biz, corp and
 * meeting, with soft deletion and audit fields.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 会议共享给的成员；hidden 1 表示经部门共享而来(不在成员列表中显示)，0 为直接指定的成员
 */
@Data
@Table(name = "meeting_share_members")
public class MeetingShareMembers {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long meetingId;

    private String weworkUserNum;

    /** 0-直接指定 1-经部门共享 */
    private Integer hidden;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
