package com.syrizo.scrm.dal.marketing.dto.sop;

import lombok.Data;

/**
 * 员工在某 SOP 阶段、某时间创建出的一个任务
 */
@Data
public class SopUserTaskDto {
    private Long sopId;

    private Long sopContentId;

    private Long userId;

    /** 见 SopTaskType */
    private Integer taskType;

    /** 创建出的任务id */
    private Long fkId;

    /** 执行时间 yyyy-MM-dd HH:mm:ss */
    private String runTimeStr;
}
