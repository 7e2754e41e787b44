/*
 * Maps one row of customer_stage_reason: a reason text attached to a customer stage through
 * stageId and scoped by merchant and company. CustomerStageReasonMapper lists, batch-edits and
 * soft-deletes these rows.
 */
package com.syrizo.scrm.dal.system.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 阶段原因
 */
@Table(name = "customer_stage_reason")
@Getter
@Setter
public class CustomerStageReason {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long stageId;

    private String reason;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
