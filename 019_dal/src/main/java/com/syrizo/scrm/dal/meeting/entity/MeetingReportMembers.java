/*
 * Maps one meeting_report_members row: a member, by member number, set to receive a meeting's
 * reports, scoped by biz, corp and meeting, with soft deletion and audit fields.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 接收会议报告(通知)的成员
 */
@Data
@Table(name = "meeting_report_members")
public class MeetingReportMembers {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long meetingId;

    private String weworkUserNum;

    /**
     * Soft-delete flag; removing a recipient sets this flag, and the row stays in the table.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
