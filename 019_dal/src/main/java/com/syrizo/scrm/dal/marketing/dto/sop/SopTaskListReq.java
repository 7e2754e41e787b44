/*
 * Filters for SOP workspace tasks by id, type, status, time range and executors.
 */
package com.syrizo.scrm.dal.marketing.dto.sop;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * SOP 工作台任务的查询条件; 为 null 的条件不参与查询
 */
@Data
public class SopTaskListReq {
    private Long bizId;

    /** 任务明细id */
    private Long taskId;

    private Integer taskType;

    /**
     * Task statuses to include.
     */
    private List<Integer> taskStatusList;

    /**
     * Start of the task time range, paired with taskEndTime.
     */
    private Date taskStartTime;

    private Date taskEndTime;

    /** 执行人 */
    private Collection<Long> userIds;
}
