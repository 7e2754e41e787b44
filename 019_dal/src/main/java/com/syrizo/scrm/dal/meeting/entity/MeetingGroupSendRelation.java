/*
 * Maps one meeting_group_send_relation row, which links a meeting to a group-send task by the
 * task's number and records who created it. Lombok @Data generates accessors, equals and hashCode.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 会议与其群发任务的关系；createType 1 为创建会议时自动创建的群发
 */
@Data
@Table(name = "meeting_group_send_relation")
public class MeetingGroupSendRelation {
    /**
     * IDENTITY means the database assigns the key on insert, so leave id null when building a new
     * row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String corpId;

    private Long meetingId;

    /** 群发任务编号 */
    private String groupSendNum;

    /** 1-创建会议时自动创建 */
    private Integer createType;

    /**
     * Soft-delete flag; rows stay in the table, and the queries in MeetingGroupSendRelationMapper
     * choose whether to honour it.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Date updateTime;
}
