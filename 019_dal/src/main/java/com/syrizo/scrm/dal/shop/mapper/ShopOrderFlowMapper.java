/*
 * Mapper for shop_order_flow. existsOrderIds tells which orders already have flow rows so that
 * batchInsert can add only new ones. queryNotFinishedWithStatus walks rows in given statuses page
 * by page for batchUpdate, and two date-range queries give totals. Order ids travel as Long here,
 * though ShopOrderFlow.orderId is a String. The range queries return wrappers, so an empty range
 * can come back as null rather than 0.
 */
package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.entity.ShopOrderFlow;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * tk.mybatis Mapper<ShopOrderFlow> adds generic CRUD by entity and primary key.
 */
public interface ShopOrderFlowMapper extends Mapper<ShopOrderFlow> {
    /** 已存在流水的订单id */
    Set<Long> existsOrderIds(@Param("appId") String appId, @Param("orderIds") Collection<Long> orderIds);

    /**
     * The whole list goes into one call, which returns the affected row count.
     */
    int batchInsert(@Param("list") List<ShopOrderFlow> list);

    /** 按id批量更新 */
    int batchUpdate(@Param("list") List<ShopOrderFlow> list);

    /** 下单时间不早于fromDate、状态在statuses内的流水, 按id分页 */
    List<ShopOrderFlow> queryNotFinishedWithStatus(@Param("appId") String appId, @Param("fromDate") Date fromDate,
            @Param("statuses") Collection<Integer> statuses, @Param("start") int start, @Param("pageSize") int pageSize);

    /** 小程序在[start, end]内下单的流水金额合计 */
    Long queryPriceByDate(@Param("appId") String appId, @Param("start") Date start, @Param("end") Date end);

    /** 小程序在[start, end]内下单的流水数 */
    Integer queryCountByDate(@Param("appId") String appId, @Param("start") Date start, @Param("end") Date end);
}
