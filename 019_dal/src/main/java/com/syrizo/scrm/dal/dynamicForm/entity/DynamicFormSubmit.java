/*
 * Maps one row of dynamic_form_submit, which holds a single formKey/formValue pair for a form,
 * with Lombok getters and setters. DynamicFormSubmitMapper inserts these rows in batches and reads
 * them back by access log number or by form number.
 */
package com.syrizo.scrm.dal.dynamicForm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Table(name = "dynamic_form_submit")
@Getter
@Setter
public class DynamicFormSubmit {
    /**
     * The database fills this key on insert, because the strategy is IDENTITY.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    /**
     * 动态表单编号
     */
    @Column(name = "dynamic_form_num")
    private String dynamicFormNum;

    @Column(name = "dynamic_form_access_log_num")
    private String dynamicFormAccessLogNum;

    /**
     * 表单key
     */
    @Column(name = "form_key")
    private String formKey;

    @Column(name = "create_time")
    private Date createTime;

    /**
     * 表单value
     */
    @Column(name = "form_value")
    private String formValue;
}
