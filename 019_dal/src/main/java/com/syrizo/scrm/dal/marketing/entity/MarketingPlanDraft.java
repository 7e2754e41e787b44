/*
 * Maps marketing_plan_draft, which keeps a submitted plan as raw JSON tied to its planId, with
 * audit columns.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 计划草稿（提交的原始 JSON）
 */
@Table(name = "marketing_plan_draft")
@Getter
@Setter
public class MarketingPlanDraft {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long planId;

    /**
     * Stored as text; nothing in this class validates or parses it.
     */
    private String paramsJson;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
