/*
 * Carries filter criteria for querying outbound call accounts, with Lombok @Data generating the
 * accessors and a PageDto holding the paging settings.
 */
package com.syrizo.scrm.call.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 外呼账号查询
 */
@Data
public class CallAccountReqDto {
    /**
     * 账号编号
     */
    private String num;
    /**
     * 供应商
     */
    private Integer supplierType;
    /**
     * 启用状态
     */
    private Integer isEnabled;

    private String account;

    private Integer wayType;

    private String configJson;

    private PageDto pageDto;
}
