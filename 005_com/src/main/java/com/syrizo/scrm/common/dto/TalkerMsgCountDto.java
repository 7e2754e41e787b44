/*
 * Message count for a talker or a conversation, with the last message's send time both as a Date
 * and as text.
 */
package com.syrizo.scrm.common.dto;

import java.util.Date;

import lombok.Data;

/**
 * 会话或发送者的消息数及最后一条消息时间
 */
@Data
public class TalkerMsgCountDto {
    private String talkerId;
    private String conversationId;
    private Integer count;
    private Date lastMsgSendTime;
    private String lasMsgTimeStr;
}
