/*
 * Maps one setting of a plan in marketing_config. configType says which kind of setting it is, and
 * configJson holds its body as a JSON string.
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
 * 计划的配置（公告、自动备注、欢迎语等），按 configType 区分；channelNum 为空时是计划级配置
 */
@Table(name = "marketing_config")
@Getter
@Setter
public class MarketingConfig {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private String channelNum;

    private Integer configType;

    /**
     * Plain text: this class does no parsing, so readers must interpret it according to
     * configType.
     */
    private String configJson;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
