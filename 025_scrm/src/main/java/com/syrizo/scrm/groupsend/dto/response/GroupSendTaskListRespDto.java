/*
 * One row of the group-send task list. It joins the task's own columns, its send progress and, for
 * member-account sends, the sending members. The status fields are separate codes, with enum names
 * given in their own comments.
 */
package com.syrizo.scrm.groupsend.dto.response;

import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserNameRespDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 群发列表中的一个任务
 */
@Data
public class GroupSendTaskListRespDto {
    /**
     * Numeric task id; taskNum is a separate string number.
     */
    private Long taskId;

    private String taskNum;

    private String taskName;

    /**
     * 群发方式 GroupSendTaskType
     */
    private Integer taskType;

    /**
     * 发送对象类型 QueryType
     */
    private Integer queryType;

    /**
     * 立即发送或定时发送
     */
    private Integer sendType;

    /**
     * 发送状态 SendStatus（页面用的）
     */
    private Integer sendStatus;

    /**
     * 启用状态 TaskStatus
     */
    private Integer taskStatus;

    /**
     * 能否停止发送：1 能
     */
    private Integer stopSendStatus;

    private Integer fkType;

    private Long fkTaskId;

    /**
     * 消息内容（UniformMsgDto 列表的 JSON）
     */
    private String content;

    private Date sendTime;

    private Date deadlineTime;

    /**
     * 最后一条明细发送完成的时间
     */
    private Date finishTime;

    /**
     * 发送进度
     */
    private MsgGroupSendTaskProcessRespDto processDto;

    /**
     * 发送成员（会员号群发时）
     */
    private List<WeworkUserNameRespDto> weworkUserList;

    /**
     * The creator and updater are carried as display names, not ids.
     */
    private String creatorName;

    private Date createTime;

    private String updatorName;

    private Date updateTime;
}
