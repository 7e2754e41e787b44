package com.syrizo.scrm.dal.biz.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 商户列表的查询条件; 为空的条件不参与查询
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BizListDto {

    /** 商户名称, 模糊匹配 */
    private String name;

    /**
     * The all-args constructor order is name, status, type, sortMode, sortField. Inserting a field
     * changes that signature.
     */
    private Integer status;

    private Integer type;

    /** asc 升序, 其余降序 */
    private String sortMode;

    /** a.expire_date 或 a.create_time, 其余按 id */
    private String sortField;
}
