/*
 * Maps sop_final_customer: a customer selected for a SOP stage, paired with the following employee
 * (userId). customerId is a String whose meaning depends on customerType. tmpStep records how far
 * the stage's template has run for this pair.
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
 * SOP 阶段最终圈出的客户(每个员工一行)
 */
@Table(name = "sop_final_customer")
@Getter
@Setter
@ToString
public class SopFinalCustomer {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long sopId;

    private Long sopContentId;

    /** 跟进员工 */
    private Long userId;

    /** 客户id(类型见 customerType) */
    private String customerId;

    /** 见 OperatorResultCustomerType */
    private Integer customerType;

    /** 已执行到的模板次数顺序值, 0:未执行 */
    private Long tmpStep;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;
}
