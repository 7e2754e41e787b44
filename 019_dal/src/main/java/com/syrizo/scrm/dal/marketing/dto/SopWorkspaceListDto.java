/*
 * One task detail shown in the SOP workspace. It carries the type, content and schedule, the
 * executor, the SOP and stage names, the customer, the created task and its run status. Each coded
 * field has a matching display-name field.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * SOP 工作台的一条任务(一个 SOP 任务明细)
 */
@Data
public class SopWorkspaceListDto implements Serializable {
    /**
     * Fixed serial version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** 任务明细id */
    private Long taskId;

    /** 任务类型, 见 SopTaskType */
    private Integer taskType;

    /**
     * Display name for taskType.
     */
    private String taskTypeName;

    private String taskContent;

    /** 执行时间 */
    private Date execTime;

    /** 执行人, -1: 系统 */
    private Long execUserId;

    /**
     * Display name for execUserId.
     */
    private String execUserName;

    private String sopName;

    private String sopStageName;

    /** 客户id(类型见 customerType) */
    private String contactId;

    private String contactName;

    private String contactAvatar;

    private String corpName;

    private String customerNum;

    /** 见 OperatorResultCustomerType */
    private Integer customerType;

    /** 创建出的任务id(群发/外呼/加好友...) */
    private Long fkId;

    /** 见 TaskRunStatusEnum */
    private Integer status;

    /**
     * Display name for status.
     */
    private String statusName;

    /** 外呼任务的来源 */
    private String callTaskSource;

    /**
     * Call task detail id, used with callTaskSource for call tasks.
     */
    private Long callTaskDetailId;
}
