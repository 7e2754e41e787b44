/*
 * Holds the single payment status that a paid order records, code 10000, together with its
 * description.
 */
package com.syrizo.common.enums.order;

/**
 * 订单支付状态：支付成功后订单记下的状态值（与 com.syrizo.scrm.order.enums.OrderStatus.PAID 同值）
 */
public enum PayStatus {
    PAY(10000, "已支付");

    private final Integer status;
    private final String desc;

    PayStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
