/*
 * One entry in a member's group-send to-do list. It holds the task's identity and status codes, a
 * content summary, its progress and a few sample targets.
 */
package com.syrizo.scrm.groupsend.dto.response;

import com.syrizo.scrm.groupsend.dto.SendTargetDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 成员的群发待办中的一个任务：前几个发送对象与消息、发送进度
 */
@Data
public class SendListResp {
    private Long taskId;

    private String taskName;

    /**
     * 群发方式 GroupSendTaskType
     */
    private Integer taskType;

    /**
     * 启用状态 TaskStatus
     */
    private Integer taskStatus;

    /**
     * 发送状态 SendStatus（页面用的）
     */
    private Integer sendStatus;

    /**
     * fkType and fkId are carried together as they come from the task.
     */
    private Integer fkType;

    private Long fkId;

    /**
     * 会议邀约内容的类型
     */
    private Integer meetingInviteContentType;

    /**
     * 消息内容摘要
     */
    private String content;

    private Date sendTime;

    private Date deadlineTime;

    private String creatorName;

    /**
     * Counts and the finished percentage, as built by MsgGroupSendTaskProcessRespDto.
     */
    private MsgGroupSendTaskProcessRespDto process;

    /**
     * Only the first few targets, not the full target list.
     */
    private List<SendTargetDto> targets;
}
