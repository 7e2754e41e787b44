/*
 * Maps one audience calculation for a SOP stage in sop_cal_task. Its steps are SopCalTaskDetail
 * rows with the same taskId, merged in seq order. The merge starts from the result named by
 * preRequestId and is published under resultRequestId. lastTaskDetailId marks the last merged
 * step, so later work continues after it.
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
 * SOP 阶段圈客计算任务: 按阶段条件逐个调用算子, 合并出结果
 */
@Table(name = "sop_cal_task")
@Getter
@Setter
@ToString
public class SopCalTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long sopContentId;

    /** 见 OperatorResultStatus */
    private Integer taskStatus;

    /** 作为起点的已有结果的请求id */
    private String preRequestId;

    /** 合并结果的请求id */
    private String resultRequestId;

    /** 最后合并进结果的明细id */
    private Long lastTaskDetailId;

    /** 结果的客户id类型, 见 OperatorResultCustomerType */
    private Integer wantedResultType;

    /**
     * Boolean here, while SopCondition and SopContent use an Integer flag.
     */
    private Boolean isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
