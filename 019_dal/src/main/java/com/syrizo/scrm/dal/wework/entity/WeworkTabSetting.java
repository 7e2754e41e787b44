/*
 * Maps one row of wework_tab_setting: a business-level sidebar tab with its name, its tabSeq sort
 * position, a tabType, an optional url, a status and an isDeleted flag. WeworkTabUse rows point
 * back to it through its num.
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
 * 侧边栏自定义tab（企业设置）
 */
@Table(name = "wework_tab_setting")
@Getter
@Setter
public class WeworkTabSetting {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String tabName;

    private Integer tabSeq;

    /** 1 系统tab 2 自定义链接 */
    private Integer tabType;

    private Integer status;

    private String url;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
