/*
 * Declares the mini-store order operations: counts per status, list, detail, merchant notes,
 * export, and two status-update entry points.
 */
package com.syrizo.scrm.shop.service;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.ProductOrderStatusEvent;
import com.syrizo.scrm.shop.dto.order.ChangeMerchantNotesReqDto;
import com.syrizo.scrm.shop.dto.order.OrderDetailReqDto;
import com.syrizo.scrm.shop.dto.order.OrderDetailRespDto;
import com.syrizo.scrm.shop.dto.order.OrderLisQueryParam;
import com.syrizo.scrm.shop.dto.order.OrderListRespDto;
import com.syrizo.scrm.shop.dto.order.StatisticsCountByStatusRespDto;
import java.util.List;
import javax.servlet.http.HttpServletResponse;

/**
 * 小商店订单服务
 */
public interface ShopOrderService {

    StatisticsCountByStatusRespDto statisticsCountByStatus();

    List<OrderListRespDto> list(OrderLisQueryParam dto);

    void changeMerchantNotes(ChangeMerchantNotesReqDto dto);

    OrderDetailRespDto detail(OrderDetailReqDto dto);

    /**
     * Uses the same filter type as list and writes to the servlet response instead of returning
     * data.
     */
    void export(HttpServletResponse response, OrderLisQueryParam dto);

    /**
     * Handles a WeChat product-order status event.
     */
    void handleOrderStatusUpdateEvent(ProductOrderStatusEvent event);

    /**
     * Updates order status from a payment message.
     */
    void updateOrderStatus(PayMessageDto payMessageDto);
}
