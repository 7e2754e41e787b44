package com.syrizo.scrm.dal.marketing.dto;

import java.util.Set;

import lombok.Data;

/**
 * SOP 模板列表的查询条件; 为 null 的条件不参与查询
 */
@Data
public class SopTemplateQuery {
    private Long bizId;

    /** 可管理的员工: 只查他们创建的模板; 为 null 时不限, 为空时查不到 */
    private Set<Long> manageUserIds;

    /** 名称模糊匹配 */
    private String templateName;

    private Integer isEnabled;

    /**
     * offset counts rows to skip: page 4 of size 10 starts at 30.
     */
    private Integer offset;

    private Integer pageSize;
}
