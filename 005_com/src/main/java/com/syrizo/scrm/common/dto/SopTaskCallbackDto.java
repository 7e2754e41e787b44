/*
 * Status callback for one SOP task run: the task and subtask, task type, customer, status, failure
 * reason and run time.
 */
package com.syrizo.scrm.common.dto;

import java.util.Date;

import lombok.Data;

/**
 * sop任务执行状态回调消息
 */
@Data
public class SopTaskCallbackDto {
    private Long taskId;
    private Long subTaskId;
    private Integer taskType;
    private String customerId;
    private Integer status;
    private String failReason;
    private Date runTime;
}
