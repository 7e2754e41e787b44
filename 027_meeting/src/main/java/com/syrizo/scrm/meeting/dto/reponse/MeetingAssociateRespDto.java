/*
 * Carries one meeting that the caller can link to: its id and title, time window, invite text and
 * its type code, meeting materials and reminder text.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.Date;

import lombok.Data;

/**
 * 可关联的一个会议
 */
@Data
public class MeetingAssociateRespDto {

    private Long meetingId;

    private String meetingTitle;

    /**
     * 邀请信息
     */
    private String inviteInfo;

    private Integer inviteInfoType;

    private Date startTime;

    private Date endTime;

    /**
     * 会议资料
     */
    private String meetingInfo;

    /**
     * 提醒内容
     */
    private String remindContent;
}
