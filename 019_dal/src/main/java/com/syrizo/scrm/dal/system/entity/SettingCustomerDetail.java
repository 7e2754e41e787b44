/*
 * Maps one row of setting_customer_detail: one department or one member listed under a setting.
 * SettingCustomerDetailMapper batch-inserts these rows and removes all rows of a setting at once.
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
 * 标客配置详情：一条设置（如共享客户）下的一个部门或一个成员
 */
@Table(name = "setting_customer_detail")
@Getter
@Setter
public class SettingCustomerDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    /**
     * Key of the Setting row this entry belongs to.
     */
    private Long settingId;

    /** 设置类型，SettingEnum 的 id */
    private Integer type;

    private Long weworkDepartmentId;

    private String weworkUserNum;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
