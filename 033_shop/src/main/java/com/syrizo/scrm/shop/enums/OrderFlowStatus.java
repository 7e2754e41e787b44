/*
 * Fund-flow statuses of a shop order, each with the integer status stored and a description.
 */
package com.syrizo.scrm.shop.enums;

/**
 * 小商店订单资金流水状态; 微信返回其英文名(即枚举名), 库中存status
 */
public enum OrderFlowStatus {

    ORDER_FLOW_STATUS_TRANSACTION_PENDING_SETTLED(1, "交易待结算"),
    ORDER_FLOW_STATUS_TRANSACTION_SETTLED(2, "交易已结算");

    private final Integer status;

    private final String desc;

    OrderFlowStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /** 按英文名查找; 未知名称抛IllegalArgumentException */
    public static OrderFlowStatus getByName(String name) {
        // Relies on Enum.valueOf, so the name must match exactly; a null name throws
        // NullPointerException.
        return valueOf(name);
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
