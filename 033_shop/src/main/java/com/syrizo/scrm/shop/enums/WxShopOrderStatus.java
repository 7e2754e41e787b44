/*
 * Lists order states with numeric codes and Chinese labels, indexed by code in a static map filled
 * at class load; getByStatus turns a stored code back into its constant.
 */
package com.syrizo.scrm.shop.enums;

import com.google.common.collect.Maps;

import java.util.Map;

public enum WxShopOrderStatus {

    /**
     * The codes leave gaps between groups (10, 15–17, 20–21, 30, 100, 200, 250), so only the
     * listed values resolve.
     */
    WAIT_PAY(10,"待付款"),
    WAIT_GROUP(15,"拼团活动 支付成功 等待成团中"),
    PAID_WAIT_MERCHANT_TAKE_ORDER(16,"支付成功 等待商家接单中 (同城配送, 线下自提)"),
    PAID_WAIT_WRITE_OFF(17,"支付成功待核销"),
    WAIT_DELIVERY(20,"待发货"),
    PARTIAL_DELIVERY(21,"部分发货"),
    WAIT_RECEIPT(30,"待收货"),
    FINISHED(100,"完成"),
    AFTER_SALE_CANCEL(200, "全部商品售后之后，订单取消"),
    USER_CANCEL_OR_PAY_TIMEOUT(250,"用户主动取消或待付款超时取消");

    private Integer status;

    private String desc;

    private static Map<Integer,WxShopOrderStatus> map = Maps.newHashMap();

    static {
        for(WxShopOrderStatus wxShopOrderStatus : WxShopOrderStatus.values()) {
            map.put(wxShopOrderStatus.status,wxShopOrderStatus);
        }
    }

    WxShopOrderStatus(Integer status, String desc){
        this.status = status ;
        this.desc = desc ;
    }

    public static boolean isExistByStatus(int status){
        return map.containsKey(status);
    }

    public static WxShopOrderStatus getByStatus(int status){
        // Returns null for an unlisted code such as 25, so callers must check the result before
        // dereferencing it.
        return map.getOrDefault(status, null);
    }
    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
