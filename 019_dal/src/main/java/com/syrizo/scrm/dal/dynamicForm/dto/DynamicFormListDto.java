/*
 * Flat list row that joins form fields with release fields such as groupNum, validType and
 * deadline, which are columns of DynamicFormRelease.
 */
package com.syrizo.scrm.dal.dynamicForm.dto;

import java.util.Date;

import lombok.Data;

/**
 * 表单列表的一行（表单与其发布设置）
 */
@Data
public class DynamicFormListDto {
    private String num;
    private String name;
    private Integer formType;
    private Integer avatarSwitch;
    private String avatar;
    private String groupNum;
    private Integer validType;
    private Date deadline;
    private Integer status;
    private Long createBy;
    private Date createTime;
}
