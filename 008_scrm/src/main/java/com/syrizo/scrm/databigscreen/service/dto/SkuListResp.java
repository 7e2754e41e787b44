/*
 * Describes one ordered item for a list: goods name, image, order time, amount and order number.
 */
package com.syrizo.scrm.databigscreen.service.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * orderAmount counts fen, so 1999 means 19.99 yuan.
 */
@Data
public class SkuListResp implements Serializable {

    /**
     * 购买商品
     */
    private String goodsName;

    /**
     * 商品图
     */
    private String goodsImage;

    /**
     * 下单时间
     */
    private Date orderTime;

    /**
     * 交易金额（分）
     */
    private Long orderAmount;

    /**
     * 订单号
     */
    private String orderNo;
}
