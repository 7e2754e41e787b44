/*
 * Maps one meeting_room_chat_detail row: a single chat message in a live room with the sender's
 * platform number, name and role, the text and time, and the contact and member it was matched to.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 直播间聊天记录(从百家云导出)；contactId/weworkUserNum 按进出直播间记录关联，关联不到时为空串
 */
@Data
@Table(name = "meeting_room_chat_detail")
public class MeetingRoomChatDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long meetingId;

    private String roomId;

    /** 百家云用户编号 */
    private String bjyNumber;

    private String bjyName;

    /** 0-学员 1-老师 2-助教 */
    private Integer userRole;

    private String content;

    /**
     * When the message was sent in the room, kept apart from createTime on the same row.
     */
    private Date chatTime;

    private String contactId;

    private String weworkUserNum;

    /**
     * Only a creation time is kept; the row has no update fields.
     */
    private Date createTime;
}
