/*
 * Maps one meeting_relay row: a relay room attached to a meeting's main room, with a title, start
 * and end times, an enable flag, a soft-delete flag and audit fields. @Data generates accessors
 * and equality.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 会议主直播间的转播房间
 */
@Data
@Table(name = "meeting_relay")
public class MeetingRelay {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long meetingId;

    /** 主房间号 */
    private String roomId;

    /** 转播房间号 */
    private String relayRoomId;

    private String title;

    /**
     * Enable and delete are separate flags, so a relay can be switched off without being deleted;
     * a query must check both.
     */
    private Integer isEnable;

    private Integer isDeleted;

    /**
     * Start and end times of this relay; nothing in this class ties them to the meeting's own
     * schedule.
     */
    private Date startTime;

    private Date endTime;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
