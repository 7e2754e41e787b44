package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * 表单元素
 */
@Data
public class FormEleDto {
    /**
     * 元素key，提交数据按key对应
     */
    private String key;
    /**
     * 元素名称
     */
    private String name;
    /**
     * 是否必填，1:必填
     */
    private Integer required;
    /**
     * 是否同步到客户（手机号绑定、姓名更新），1:同步
     */
    private Integer openSync;
}
