/*
 * Maps marketing_tag_rule_log, which records a contact (contactId) triggering a tagging rule
 * (tagRuleId) within a plan.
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
 * 客户已触发的打标签规则
 */
@Table(name = "marketing_tag_rule_log")
@Getter
@Setter
public class MarketingTagRuleLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private String contactId;

    private Long tagRuleId;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
