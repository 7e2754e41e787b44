/*
 * Lists the order states, each with a numeric status code and a Chinese description. A lookup
 * table, built once when the class loads, maps each code back to its constant.
 */
package com.syrizo.scrm.order.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * description: 订单状态
 */
public enum OrderStatus {
    /** 10 待付款 */
    WAIT_PAY(10, "待付款"),
    /** 15 拼团活动 支付成功 等待成团中 */
    WAIT_GROUP(15, "拼团活动 支付成功 等待成团中"),
    /** 16 支付成功 等待商家接单中 （同城配送, 线下自提） */
    PAID_WAIT_MERCHANT_TAKE_ORDER(16, "支付成功 等待商家接单中 (同城配送, 线下自提)"),
    /** 17 支付成功待核销 */
    PAID_WAIT_WRITE_OFF(17, "支付成功待核销"),

    /** 20 待发货 */
    WAIT_DELIVERY(20, "待发货"),
    /** 21 部分发货 */
    PARTIAL_DELIVERY(21, "部分发货"),
    /** 30 待收货 */
    WAIT_RECEIPT(30, "待收货"),
    /** 100 完成 */
    FINISHED(100, "完成"),

    /** 200 全部商品售后之后，订单取消 */
    AFTER_SALE_CANCEL(200, "全部商品售后之后，订单取消"),
    /** 250 用户主动取消或待付款超时取消 */
    USER_CANCEL_OR_PAY_TIMEOUT(250, "用户主动取消或待付款超时取消"),
    PAID(10000, "已支付"),
    FAIL(10001, "支付失败")
    ;

    private Integer status;

    private String desc;

    OrderStatus(Integer status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * The static block fills this in declaration order, so if a code were repeated, the later
     * constant would win.
     */
    private static Map<Integer, OrderStatus> map = Maps.newHashMap();

    static {
        for (OrderStatus orderStatus : OrderStatus.values()) {
            map.put(orderStatus.status, orderStatus);
        }
    }

    /**
     * Returns true exactly when getByStatus would return a non-null constant.
     */
    public static boolean isExistByStatus(int status){
        return map.containsKey(status);
    }

    /**
     * Returns null for an unknown code; for example, getByStatus(999) is null, while
     * getByStatus(10) is WAIT_PAY.
     */
    public static OrderStatus getByStatus(int status) {
        return map.getOrDefault(status, null);
    }

    public Integer getStatus() {
        return this.status;
    }

    public String getDesc() {
        return this.desc;
    }

}
