package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * 表单分组
 */
@Data
public class FormGroupDto {
    /**
     * Group id as a string; forms point to it through groupId.
     */
    private String id;
    private String name;
    /**
     * 分组类型，0:自建,1:系统默认
     */
    private Integer type;
    /**
     * 是否可删除，0:分组下有表单,1:可删除
     */
    private Integer enableDel;
}
