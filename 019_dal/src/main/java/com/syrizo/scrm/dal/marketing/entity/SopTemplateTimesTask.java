/*
 * Maps sop_template_times_task with Lombok accessors and toString: one task inside a template
 * round. Each row carries both templateId and templateTimesId, so rows can be filtered at either
 * level, plus a type code, a JSON content string and three time fields.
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
 * SOP 模板某次数下的任务
 */
@Table(name = "sop_template_times_task")
@Getter
@Setter
@ToString
public class SopTemplateTimesTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 编号 */
    private String num;

    private Long bizId;

    private Long templateId;

    private Long templateTimesId;

    /** 任务类型, 见 SopTemplateTaskTypeEnum */
    private Integer taskType;

    /** 任务内容 json */
    private String content;

    /** 执行时刻(只用时分秒) */
    private Date taskTime;

    /** 提醒时刻(只用时分秒) */
    private Date remindTime;

    /** 预计完成时刻(只用时分秒) */
    private Date expectCompleteTime;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /**
     * isDeleted is a boxed Integer; check it for null before unboxing.
     */
    private Integer isDeleted;
}
