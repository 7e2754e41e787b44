/*
 * Holds one message-keyword match. A message containing two linked keywords yields two rows with
 * the same content and chatTime.
 */
package com.syrizo.scrm.dal.meeting.dto;

import java.util.Date;

import lombok.Data;

/**
 * 直播间学员的一条发言命中会议关联的一个关键词(发言内容包含关键词)；一条发言命中几个关键词就有几行
 */
@Data
public class MeetingKeywordHit {
    private Long meetingId;

    /** 百家云用户编号 */
    private String bjyNumber;

    private String bjyName;

    /** 命中的关键词 */
    private String keyword;

    private String content;

    private Date chatTime;
}
