/*
 * Request body for a group send: an optional delivery time, a required auto-grouping deadline, the
 * message contents, a remind mode and explicit reminder dates.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class MeetingGroupSendReq {
    /**
     * 送达时间，立即送达为空
     */
    private Date sendTime;

    /**
     * 提交自动成团时间 必填，如果11-07 12:00，指的是11-07 12:00前提交自动成团
     */
    private Date deadlineTime;

    /**
     * 送达内容
     */
    private List<UniformMsgDto> contentList;

    /**
     * 0 自定义时间 1 提前一天 2 提前一小时
     */
    private String remind;

    /**
     * 提醒时间
     */
    private List<Date> remindDates;
}
