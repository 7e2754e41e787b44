/*
 * Declares the mini-store after-sale operations: counts per status, list and detail queries,
 * applying changes to a request, and export.
 */
package com.syrizo.scrm.shop.service;

import com.syrizo.scrm.shop.dto.aftersale.AfterSaleChangeApplyDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleDetailReqDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleDetailRespDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleListReqDto;
import com.syrizo.scrm.shop.dto.aftersale.AfterSaleListRespDto;
import com.syrizo.scrm.shop.dto.aftersale.StatisticsCountByStatusRespDto;
import java.util.List;
import javax.servlet.http.HttpServletResponse;

/**
 * 小商店售后服务
 */
public interface ShopAfterSaleService {

    StatisticsCountByStatusRespDto statisticsCountByStatus();

    List<AfterSaleListRespDto> list(AfterSaleListReqDto dto);

    AfterSaleDetailRespDto detail(AfterSaleDetailReqDto dto);

    void changeApply(AfterSaleChangeApplyDto dto);

    /**
     * Takes the same filter as list but returns nothing; the output is written to the given
     * servlet response.
     */
    void export(HttpServletResponse response,AfterSaleListReqDto dto);
}
