/*
 * Maps one form for tk.mybatis generic CRUD. Release, share, tag and title-tag rows refer to it by
 * num, not by id, so num is the key that ties a form's settings together.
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
 * 动态表单；formStruct、crmConfig、crmFieldList 存 JSON
 */
@Table(name = "dynamic_form")
@Getter
@Setter
public class DynamicForm {
    /**
     * IDENTITY generation leaves id null until insert, when the database value is written back.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Other form tables store this value as dynamicFormNum, so changing it breaks their link to
     * the form.
     */
    private String num;

    private Long bizId;

    private String corpId;

    private String name;

    private Integer formType;

    private Integer formAvatarSwitch;

    private String formAvatar;

    private Integer formDescSwitch;

    private String formDesc;

    private Integer formSubmitSwitch;

    private String formSubmit;

    private String formStruct;

    private String form;

    private Integer status;

    /**
     * Integer switch; crmConfig and crmFieldList hold the JSON that goes with it.
     */
    private Integer useCrm;

    private String crmConfig;

    private String crmFieldList;

    private Integer leadsSyncSwitch;

    private Integer fieldUpdateSwitch;

    /**
     * Soft-delete flag; deleted forms keep their row.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
