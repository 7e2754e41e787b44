/*
 * Single-field request carrying the order number used to view an order's details without login.
 */
package com.syrizo.scrm.order.req;

import lombok.Data;

/**
 * 免登录查看订单详情: 订单参数的加密编号
 */
@Data
public class DetailWithoutLoginReq {
    private String num;
}
