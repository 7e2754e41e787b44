/*
 * Mapper for shop_order. existsOrderIds reports which ids of a batch a bizId already stores, so a
 * sync can split the batch between batchInsert and batchUpdate. Orders are also read one at a time
 * and moved to a status in bulk.
 */
package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.entity.ShopOrder;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ShopOrderMapper extends Mapper<ShopOrder> {
    Integer queryCountByStatus(@Param("appId") String appId, @Param("status") Integer status);

    /** The order ids among orderIds that the biz already has. */
    Set<Long> existsOrderIds(@Param("bizId") Long bizId, @Param("orderIds") Collection<Long> orderIds);

    int batchInsert(@Param("list") List<ShopOrder> list);

    int batchUpdate(@Param("list") List<ShopOrder> list);

    /**
     * Single-object return: null when absent, and TooManyResultsException if several rows match.
     */
    ShopOrder queryByOrderId(@Param("orderId") String orderId);

    /**
     * Every listed orderId gets the same status in one call; the return value is the affected row
     * count.
     */
    int batchUpdateStatusByOrderIds(@Param("orderIds") Collection<String> orderIds, @Param("status") Integer status);
}
