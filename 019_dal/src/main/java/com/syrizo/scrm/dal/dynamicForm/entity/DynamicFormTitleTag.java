/*
 * Maps one rule that gives a tag when a form element has a given option value; rows are
 * soft-deleted.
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
 * 动态表单元素选项与标签的映射：type 为表单元素 key，title 为选项值
 */
@Table(name = "dynamic_form_title_tag")
@Getter
@Setter
public class DynamicFormTitleTag {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String dynamicFormNum;

    /**
     * The option value matched exactly against the values a submitter chose.
     */
    private String title;

    /**
     * Element key; a rule applies only when the submitted element has this key.
     */
    private String type;

    private String tagId;

    /**
     * Soft-delete flag; delete queries set it instead of removing the row.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
