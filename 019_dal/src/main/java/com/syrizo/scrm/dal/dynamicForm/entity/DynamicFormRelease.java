/*
 * Maps a form's release settings: validity, reminders, follow-up and tagging switches, submit
 * limit and the jump after submit. It is keyed by form num and belongs to one group.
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
 * 动态表单的发布设置，一个表单一行
 */
@Table(name = "dynamic_form_release")
@Getter
@Setter
public class DynamicFormRelease {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * DynamicForm.num, not its id; the rule of one row per form rests on this column.
     */
    private String dynamicFormNum;

    /**
     * DynamicFormGroup.num of the group the form is listed under.
     */
    private String groupNum;

    private Integer validType;

    /**
     * Read together with validType, which decides how validity is judged.
     */
    private Date deadline;

    private Integer sendRemind;

    private Integer writeFollow;

    private Integer attachTag;

    private Integer submitLimit;

    private Integer skip;

    /**
     * Goes with skip, skipUrl and skipDesc, which describe the jump after submit.
     */
    private Integer skipType;

    private String skipUrl;

    private String skipDesc;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
