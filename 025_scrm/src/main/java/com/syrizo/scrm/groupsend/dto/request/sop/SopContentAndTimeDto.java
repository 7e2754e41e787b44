/*
 * Carries one SOP step: when to send, the deadline, reminder type, dates and text, send and
 * handling status codes, the messages to send and their execution progress, with Lombok generating
 * the accessors. validate() checks only the fields a caller fills in, leaving taskNum, the two
 * statuses and process unchecked.
 */
package com.syrizo.scrm.groupsend.dto.request.sop;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 保存sop计划的基本信息 保存sop的todo-list
 */
@Data
public class SopContentAndTimeDto{

    /**
     * sop执行的编号
     */
    private String taskNum;

    /**
     * 发送时间
     */
    private Date sendTime;

    /**
     * 截止时间
     */
    private Date deadlineTime;

    /**
     * 提醒类型
     */
    private Integer remindType;

    /**
     * 提醒时间
     */
    private List<Date> remindDates;

    /**
     * 提醒文本
     */
    private String remind;

    /**
     * 发送状态
     */
    private Integer sendStatus;

    /**
     * 处理状态
     */
    private Integer taskStatus;

    /**
     * 发送内容
     */
    private List<UniformMsgDto> contentList;

    /**
     * 执行情况
     */
    private MsgGroupSendTaskProcessRespDto process;

    /**
     * 参数校验
     */
    public void validate() {
        // Each check throws IllegalArgumentException carrying its message, so validation stops at
        // the first missing field.
        Preconditions.checkArgument(sendTime != null, "发送时间不能为空");
        Preconditions.checkArgument(deadlineTime != null, "截止时间不能为空");
        Preconditions.checkArgument(remindType != null, "提醒类型不能为空");
        // Both a null list and an empty list fail, so at least one reminder date is required.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(remindDates), "提醒时间不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(remind), "提醒内容不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(contentList), "发送内容不能为空");
        // Safe to iterate only because the check above already rejected a null or empty list; each
        // message then validates itself in list order.
        contentList.forEach(x -> x.validate());
    }
}
