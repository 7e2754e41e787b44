/*
 * One row of the SOP group-send list. It reports progress twice: process counts sub-tasks, while
 * processDto counts individual send targets. So one SOP can have few tasks but many targets.
 */
package com.syrizo.scrm.groupsend.dto.response.sop;

import com.syrizo.scrm.groupsend.dto.response.MsgGroupSendTaskProcessRespDto;
import com.syrizo.scrm.groupsend.dto.response.SopGroupSendProcessDto;

import java.util.Date;

import lombok.Data;

/**
 * sop群发列表中的一条
 */
@Data
public class SopListRespDto {
    /**
     * The SOP's number.
     */
    private String sopNum;

    private String title;

    /**
     * 查询参数的类型，1：客户；2：群；3：活码
     */
    private Integer queryType;

    /**
     * 发送状态 SendStatus
     */
    private Integer sendStatus;

    /**
     * 启用状态 TaskStatus
     */
    private Integer taskStatus;

    /**
     * 子任务的进度（按任务数）
     */
    private SopGroupSendProcessDto process;

    /**
     * 发送对象的进度（按发送对象数）
     */
    private MsgGroupSendTaskProcessRespDto processDto;

    /**
     * Carries the updater as a name for display.
     */
    private String updateUserName;

    private Date updateTime;
}
