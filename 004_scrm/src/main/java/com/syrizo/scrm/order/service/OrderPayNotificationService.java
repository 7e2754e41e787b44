package com.syrizo.scrm.order.service;

import com.syrizo.scrm.order.dto.OrderNotifyDto;

/**
 * 支付通知接口类
 */
public interface OrderPayNotificationService {

    /**
     * 订单支付 支付成功通知
     * @param dto
     */
    void sendPaySuccessNotify(final OrderNotifyDto dto);
}
