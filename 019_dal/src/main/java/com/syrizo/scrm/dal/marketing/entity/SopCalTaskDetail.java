/*
 * Maps one step of a SopCalTask in sop_cal_task_detail. taskId links it to its task and
 * sopConditionId to the SopCondition it evaluates. Each step's operator result has its own
 * resultRequestId. The task merges steps in seq order, for example seq 0 then seq 1, and stores
 * the id of the last merged step in lastTaskDetailId.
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
 * SOP 圈客计算任务的明细: 一个条件一行, 按 seq 顺序合并
 */
@Table(name = "sop_cal_task_detail")
@Getter
@Setter
@ToString
public class SopCalTaskDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long taskId;

    private Long sopContentId;

    private Long sopConditionId;

    /** 合并顺序, 从0起 */
    private Integer seq;

    /** 见 OperatorResultStatus */
    private Integer status;

    /** 算子结果的请求id */
    private String resultRequestId;

    private Boolean isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
