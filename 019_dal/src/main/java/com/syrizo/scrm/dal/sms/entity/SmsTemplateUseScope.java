/*
 * Maps one row of sms_template_use_scope, which links a template to one employee or one
 * department; fkType tells the two apart. SmsTemplateUseScopeMapper reads, logically deletes and
 * batch-inserts these rows per merchant.
 */
package com.syrizo.scrm.dal.sms.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 短信模板的使用范围：员工或部门
 */
@Table(name = "sms_template_use_scope")
@Getter
@Setter
public class SmsTemplateUseScope {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    /**
     * Key of the sms_template row whose use this scope limits.
     */
    private Long smsTemplateId;

    /** 员工id或部门id */
    private Long fkId;

    /** 1-员工 2-部门 */
    private Integer fkType;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
