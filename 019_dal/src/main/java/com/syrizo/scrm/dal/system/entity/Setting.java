/*
 * Maps one row of setting: a merchant company's named parameter and value, grouped by type and
 * switched on or off by status.
 */
package com.syrizo.scrm.dal.system.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商户设置项
 */
@Table(name = "setting")
@Getter
@Setter
public class Setting {
    /**
     * SettingCustomerDetail.settingId refers to this key.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long type;

    private String paramName;

    private String paramValue;

    private String description;
    /** 启用状态 0 否 1 是 */
    private Integer status;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
