/*
 * Queues orders per merchant for timed unpaid reminders and runs the reminder pass.
 */
package com.syrizo.scrm.order.service;

import java.util.Date;

public interface OrderNotificationService {

    void startTask();

    void addOrder(Long bizId, Date createTime, String orderId);

    void removeByOrderId(Long bizId, String orderId);
}
