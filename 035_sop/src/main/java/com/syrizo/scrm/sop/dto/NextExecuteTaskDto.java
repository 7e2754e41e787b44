/*
 * Plain data holder for a SOP template task's next execution: the template, time and task ids, its
 * sort position against the maximum, its content and its timing.
 */
package com.syrizo.scrm.sop.dto;

import java.util.Date;

import lombok.Data;

@Data
public class NextExecuteTaskDto {

    /**
     * sop模板id
     */
    private Long templateId;

    /**
     * 模板时间id
     */
    private Long templateTimesId;

    /**
     * sop模板任务id
     */
    private Long templateTimesTaskId;

    /**
     * 任务执行序号
     */
    private Integer timesSort;

    /**
     * 任务最大执行序号
     */
    private Integer timesMaxSort;

    /**
     * 任务更新时间
     */
    private Date taskUpdateTime;

    /**
     * sop模板任务类型
     */
    private Integer taskType;

    /**
     * 任务内容
     */
    private String content;

    /**
     * 任务执行时间
     */
    private Date executeTime;

    /**
     * 任务预计完成时间
     */
    private Date expectCompleteTime;



}
