/*
 * Maps one form group. Releases point to a group by its num through groupNum.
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
 * 动态表单分组
 */
@Table(name = "dynamic_form_group")
@Getter
@Setter
public class DynamicFormGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The value that release rows store as groupNum.
     */
    private String num;

    private Long bizId;

    private String corpId;

    private String groupName;

    private Integer groupType;

    /**
     * Soft-delete flag; groups keep their row when deleted.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
