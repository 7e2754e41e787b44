/*
 * Mapper for shop_order_aftersale. It counts rows by status and pages them with
 * AfterSaleListQueryParams, using one call for the total and one for the page. For batch syncs it
 * looks up existing rows by aftersaleOrderIds within an appId, then offers batchInsert and
 * batchUpdateById.
 */
package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.dto.aftersale.AfterSaleListQueryParams;
import com.syrizo.scrm.dal.shop.entity.ShopOrderAftersale;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ShopOrderAftersaleMapper extends Mapper<ShopOrderAftersale> {
    /**
     * With a primitive int return, MyBatis throws BindingException if the statement yields null.
     * queryCountByStatus returns Integer instead, so it can hand back null.
     */
    int selectCountByBizIdInStatus(@Param("bizId") Long bizId, @Param("statusList") Collection<Integer> statusList);

    int selectListTotalByParams(AfterSaleListQueryParams params);

    List<ShopOrderAftersale> selectListByParams(AfterSaleListQueryParams params);

    Integer queryCountByStatus(@Param("appId") String appId, @Param("status") Integer status);

    List<ShopOrderAftersale> selectListByAfterSaleOrderIds(@Param("afterSaleOrderIds") Collection<String> afterSaleOrderIds, @Param("appId") String appId);

    /**
     * The whole list goes into one call, which returns the affected row count.
     */
    int batchInsert(@Param("list") List<ShopOrderAftersale> list);

    int batchUpdateById(@Param("list") List<ShopOrderAftersale> list);
}
