/*
 * Holds one employee's contact statistics: chat, message, negative-feedback, friend-request and
 * new-contact counts as integers, with reply rate and average reply time kept as strings.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import lombok.Data;

@Data
public class ContactStatisticDto {

    /**
     * 员工id
     */
    private String weworkUserNum;

    /**
     * 聊天总数
     */
    private Integer chatCnt;

    /**
     * 消息数量
     */
    private Integer messageCnt;

    /**
     * 回复率，外部联系人发起的沟通中，员工有回复的聊天数占比
     */
    private String replyPercentage;

    /**
     * 平均响应时长
     */
    private String avgReplyTime;

    /**
     * 负面feedback数量 （好友双删人数）
     */
    private Integer negativeFeedbackCnt;

    /**
     * 新申请好友数量
     */
    private Integer newApplyCnt;

    /**
     * 新增客户数
     */
    private Integer newContactCnt;

}
