package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * 客户的表单提交记录查询：id为表单id，uniqId为客户标识id
 */
@Data
public class QuerySubmitListDto {
    private String id;
    /**
     * Same value as CustomerListItemDto.uniqId from the customer list.
     */
    private String uniqId;
}
