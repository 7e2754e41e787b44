package com.syrizo.scrm.dynamicform.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

/**
 * 表单客户列表查询条件：id为表单id，其余字段同名复制到QueryCustomerParams
 */
@Data
public class QueryCustomerListDto {
    /**
     * Form id; the other fields copy by name, so renaming one breaks that copy.
     */
    private String id;
    private String name;
    private Date submitStartTime;
    private Date submitEndTime;
    private String city;
    private PageDto pageDto;
}
