/*
 * Holds one row of the staff task record with its progress counters; the counters and the
 * completion rate start at zero, so an unfilled count shows as 0 rather than null.
 */
package com.syrizo.scrm.sop.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * SOP 员工任务记录的一行: 一个员工在一个阶段某个时间的一个任务, 及其执行进度
 */
@Data
public class SopUserResp implements Serializable {

    /** 任务id(群发/外呼/加好友任务) */
    private Long fkId;
    private String userName;
    /** 任务类型, 见 SopTaskType */
    private Integer taskType;
    private String taskTypeDesc;
    private String sopName;
    private String stageName;
    private Long sopContentId;
    /** 执行时间 */
    private Date date;
    private String dateStr;
    /** 待执行 */
    private Integer wait = 0;
    /** 待通过(加好友) */
    private Integer waitPass = 0;
    /** 已完成 */
    private Integer finish = 0;
    /** 失败 */
    private Integer fail = 0;
    /** 完成率(百分比) */
    private Double process = 0.0;

}
