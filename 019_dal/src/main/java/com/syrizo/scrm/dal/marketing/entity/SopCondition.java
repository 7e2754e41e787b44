/*
 * Maps one entry condition of a SOP stage in sop_condition, linked to the Sop by sopId and to the
 * SopContent stage by sopContentId. Each condition row is one step that SopCalTaskDetail rows
 * refer to through sopConditionId.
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
 * SOP 阶段进入条件(算子)
 */
@Table(name = "sop_condition")
@Getter
@Setter
@ToString
public class SopCondition {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long sopId;

    private Long sopContentId;

    /** 与前面条件的结果如何合并, 见 ConditionOpEnum */
    private Integer conditionOp;

    /** 条件类型, 见 ConditionTypeEnum */
    private String conditionType;

    /** 条件内容 json: {"param": ...} */
    private String conditionContent;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;
}
