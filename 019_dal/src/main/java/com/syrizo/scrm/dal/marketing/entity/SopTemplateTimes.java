/*
 * Maps sop_template_times with Lombok accessors and toString: each row is one round of a template,
 * linked by templateId and ordered by sort.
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
 * SOP 模板的次数(第几次触达)
 */
@Table(name = "sop_template_times")
@Getter
@Setter
@ToString
public class SopTemplateTimes {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 编号 */
    private String num;

    private Long bizId;

    /**
     * All rounds of one template share this value.
     */
    private Long templateId;

    /** 次数名称 */
    private String name;

    /** 顺序值, 客户按它逐次执行 */
    private Integer sort;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;
}
