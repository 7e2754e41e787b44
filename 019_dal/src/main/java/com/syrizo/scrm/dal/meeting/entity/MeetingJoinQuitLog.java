/*
 * Maps one meeting_join_quit_log row per visit to a live room. Each row records the visitor's
 * room-platform identity (bjy* fields), the member and contact the visit is tied to, the entry
 * channel and source, and the join time, quit time and duration.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 进出直播间记录
 */
@Table(name = "meeting_join_quit_log")
@Getter
@Setter
public class MeetingJoinQuitLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private String corpId;

    private Long meetingId;

    private String roomId;

    private String bjyNumber;

    private String bjyName;

    private String bjyAvatar;

    private String bjyMobile;

    /**
     * Empty for a member's own visit and set for a customer's; the mapper splits its queries on
     * this column.
     */
    private String contactId;

    private String weworkUserNum;

    private Long channelId;

    private Integer source;

    private Date joinTime;

    private Date quitTime;

    private Integer duration;
}
