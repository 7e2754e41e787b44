/*
 * Maps one tag applied by a form, keyed by form num; each row holds one tag and one moment.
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
 * 动态表单的标签，attachMoment 区分打标签的时机
 */
@Table(name = "dynamic_form_tag")
@Getter
@Setter
public class DynamicFormTag {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String dynamicFormNum;

    private Integer attachMoment;

    /**
     * String tag id, one per row, so a form with three tags at one moment has three rows.
     */
    private String tagId;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
