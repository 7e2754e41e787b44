/*
 * Single parameter object for ShopOrderAftersaleMapper.selectListByParams and
 * selectListTotalByParams. Both statements read these fields as properties, so passing one
 * instance to both keeps the total and the page in step.
 */
package com.syrizo.scrm.dal.shop.dto.aftersale;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

/**
 * 售后单列表查询条件（类型/原因/状态为 0 时不过滤）
 */
@Data
public class AfterSaleListQueryParams {
    private Long bizId;
    private Integer afterSaleType;
    private Integer afterSaleReason;
    private Integer afterSaleStatus;
    /**
     * Creation-time bounds are held as strings, and no format is checked in this class.
     */
    private String startCreateTime;
    private String endCreateTime;
    private PageDto pageDto;
}
