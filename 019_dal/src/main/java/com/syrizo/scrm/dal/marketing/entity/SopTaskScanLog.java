/*
 * Maps sop_task_scan_log with Lombok getters, setters and toString. For reminders without a
 * template, all three template id fields hold -1 rather than null, so any lookup of such a row
 * must compare against -1.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * SOP 定时扫描处理过的任务(或无模板提醒)记录, 防止重复处理
 */
@Table(name = "sop_task_scan_log")
@Getter
@Setter
@ToString
public class SopTaskScanLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long sopId;

    private Long sopContentId;

    /** 无模板提醒: -1 */
    private Long sopTaskTemplateId;

    /** 无模板提醒: -1 */
    private Long sopTaskTemplateTimesId;

    /** 无模板提醒: -1 */
    private Long sopTaskTemplateTimesTaskId;

    /** 任务更新时间(无模板提醒: 提醒时间) */
    private Date sopTaskTemplateTimesUpdateTime;

    /** 执行时间 */
    private Date runTime;

    private Date createTime;
}
