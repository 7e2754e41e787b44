/*
 * Maps one stage's calculation record in sop_stage_calculate. A scheduled run submits one record
 * per stage of a Sop, each with its own resultRequestId but all sharing the run's
 * mainResultRequestId. Grouping by mainResultRequestId therefore collects one run. snapshotContent
 * keeps, as JSON, the work to do once the result is ready.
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
 * SOP 阶段圈客计算记录: 一次调度为每个阶段提交一个计算, 共用主计算的请求id
 */
@Table(name = "sop_stage_calculate")
@Getter
@Setter
@ToString
public class SopStageCalculate {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long sopId;

    private Long sopContentId;

    private Long stageSeq;

    /** 计算结果请求id */
    private String resultRequestId;

    /** 主计算的请求id */
    private String mainResultRequestId;

    /** 见 CalculateStatusEnum */
    private Integer status;

    /** 计算完成后要执行的任务快照 json */
    private String snapshotContent;

    /** 是否静态圈客SOP第一次计算第一个阶段 0:否 1:是 */
    private Integer isStaticSopFirstCalculate;

    private Date createTime;

    private Date updateTime;

    private Integer isDeleted;
}
