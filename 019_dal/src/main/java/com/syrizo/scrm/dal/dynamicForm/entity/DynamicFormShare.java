/*
 * Maps one sharer of a form, keyed by the form's num and the sharer.
 */
package com.syrizo.scrm.dal.dynamicForm.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 动态表单的分享，一个表单与分享人一行
 */
@Table(name = "dynamic_form_share")
@Getter
@Setter
public class DynamicFormShare {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String dynamicFormNum;

    /**
     * System user id; weworkUserNum holds the same person's workspace member num.
     */
    private Long userId;

    /**
     * Workspace member num, kept beside userId so either key can find the share.
     */
    private String weworkUserNum;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
