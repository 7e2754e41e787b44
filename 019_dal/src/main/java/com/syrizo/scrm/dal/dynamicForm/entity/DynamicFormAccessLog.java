/*
 * Maps one row of the dynamic_form_access_log table for tk.mybatis, with Lombok generating getters
 * and setters. Fields without @Column, such as num, nickname, avatar, ip and city, are mapped to
 * columns by the mapper's default field naming. DynamicFormAccessLogMapper reads these rows by
 * bizId, form number, share number and uniqId, and counts them by the submit value.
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

@Table(name = "dynamic_form_access_log")
@Getter
@Setter
public class DynamicFormAccessLog {
    /**
     * With IDENTITY, the database assigns the key on insert and tk.mybatis reads it back into this
     * field, so leave it null when inserting.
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

    @Column(name = "dynamic_form_share_num")
    private String dynamicFormShareNum;

    /**
     * 用户open_id
     */
    @Column(name = "open_id")
    private String openId;
    
    @Column(name = "contact_id")
    private String contactId;

    @Column(name = "cookie")
    private String cookie;

    @Column(name = "uniq_id")
    private String uniqId;

    private String nickname;

    private String avatar;

    /**
     * 用户ip地址
     */
    private String ip;

    /**
     * 城市
     */
    private String city;

    /**
     * 是否提交
     */
    private Integer submit;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;

    @Column(name = "access_tag_ids")
    private String accessTagIds;

    @Column(name = "submit_tag_ids")
    private String submitTagIds;
    
    @Column(name = "customer_num")
    private String customerNum;
    
    @Column(name = "crm_alloc")
    private String crmAlloc;

}
