/*
 * Maps one row of tab_url_params_config: per merchant and corp, a link together with its parameter
 * configuration stored as JSON, plus audit fields.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * tab链接的加密参数配置
 */
@Table(name = "tab_url_params_config")
@Getter
@Setter
public class TabUrlParamsConfig {
    /**
     * Identity column; the database fills id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /** 1 tab链接参数 */
    private Integer configType;

    private String url;

    /** TabUrlParamsConfigDto 的 json */
    private String configJson;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
