/*
 * Maps one tagging rule of a fission plan in marketing_tag_rule. Its tags are MarketingTagRuleItem
 * rows, and contacts who triggered it are MarketingTagRuleLog rows, both linked by tagRuleId.
 * inviteCount and stage are stored with the rule type.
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
 * 裂变活动的打标签规则，type 见 FriendFissionTagRule
 */
@Table(name = "marketing_tag_rule")
@Getter
@Setter
public class MarketingTagRule {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Integer type;

    private Integer inviteCount;

    private Integer stage;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
