/*
 * Maps one meeting_keyword_rel row binding a keyword to a meeting and its room. It stores the
 * keyword id used inside the room, a copy of the meeting title, and a status marking the binding
 * active or released.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 直播间(会议)与关键词的关联；bjyKeywordId 为百家云直播间里该关键词的 id
 */
@Data
@Table(name = "meeting_keyword_rel")
public class MeetingKeywordRel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long keywordId;

    private Long meetingId;

    /**
     * A stored copy of the title, so a later rename of the meeting shows here only if this row is
     * also updated.
     */
    private String meetingTitle;

    private String roomId;

    /**
     * A string id from the room side, kept so the keyword can be addressed in that room, separate
     * from the local keywordId.
     */
    private String bjyKeywordId;

    /** 1-有效 0-已解除 */
    private Integer status;

    private Long createBy;

    private Date createTime;

    private Date updateTime;
}
