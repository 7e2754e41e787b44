/*
 * Maps one SOP strategy in the sop table. Lombok generates accessors and toString. SopContent,
 * SopCondition, SopFinalCustomer and SopRemind rows refer back to it through sopId.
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
 * SOP 营销策略: 选定员工, 按旅程阶段圈客并执行任务
 */
@Table(name = "sop")
@Getter
@Setter
@ToString
public class Sop {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 编号 */
    private String num;

    private Long bizId;

    /** 营销名称 */
    private String sopName;

    /** 圈客类型 0:动态圈客 1:静态圈客 */
    private Integer sopType;

    /** 是否启用 0:否 1:是 */
    private Integer isEnable;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
