/*
 * Maps one tag of a tagging rule in marketing_tag_rule_item. For example, a rule that applies
 * three tags has three rows with the same tagRuleId.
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
 * 打标签规则的标签
 */
@Table(name = "marketing_tag_rule_item")
@Getter
@Setter
public class MarketingTagRuleItem {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long tagRuleId;

    private String tagId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
