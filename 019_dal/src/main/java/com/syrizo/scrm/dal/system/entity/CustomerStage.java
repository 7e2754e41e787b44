/*
 * Maps one row of customer_stage: a step in a merchant's customer pipeline, with a name, a display
 * value, a type and a sort position.
 */
package com.syrizo.scrm.dal.system.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 客户阶段
 */
@Table(name = "customer_stage")
@Getter
@Setter
public class CustomerStage {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String stageName;

    /** 阶段值, 如 "25%" */
    private String stageValue;

    private Integer type;

    /**
     * order is a reserved SQL word, so the column name is backtick-quoted for the generated
     * statements.
     */
    @Column(name = "`order`")
    private Integer order;

    private Integer unableMod;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
