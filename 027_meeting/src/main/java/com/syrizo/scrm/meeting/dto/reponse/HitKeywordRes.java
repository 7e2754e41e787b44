/*
 * One hit of a keyword in a contact's live-room chat. chatTime is a Date here, not formatted text.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.Date;

import lombok.Data;

/**
 * 客户在直播间的一条命中关键词的发言
 */
@Data
public class HitKeywordRes {

    /**
     * The meeting this chat line belongs to.
     */
    private Long meetingId;

    /**
     * 客户id
     */
    private String customerId;

    /**
     * 客户在百家云的名称
     */
    private String bjyName;

    /**
     * 命中的关键词
     */
    private String keyword;

    /**
     * 发言内容
     */
    private String content;

    /**
     * 发言时间
     */
    private Date chatTime;
}
