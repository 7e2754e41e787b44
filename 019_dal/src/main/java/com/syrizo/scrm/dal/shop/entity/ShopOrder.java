/*
 * Row of shop_order. ShopOrderMapper checks which order ids a biz already holds, inserts and
 * updates these rows in batches, and can set one status on many orderIds at once. Address,
 * delivery and coupon-code details are kept as JSON strings, so whoever serializes them sets their
 * shape. @Data makes equals and hashCode cover every field.
 */
package com.syrizo.scrm.dal.shop.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 订单(小商店同步的或直播带货下的, 见 source)
 */
@Data
@Table(name = "shop_order")
public class ShopOrder {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /** 小程序 appId; 直播带货订单为 -1 */
    private String appId;

    /** 商品来源, 见 GoodsOrderSource */
    private Integer source;

    /**
     * The order id is a String here, while ShopOrderMapper.existsOrderIds takes and returns Long
     * ids, so callers convert between the two forms.
     */
    private String orderId;

    /** 外部(支付)订单号 */
    private String outOrderId;

    /** 见 OrderStatus */
    private Integer status;

    private String openId;

    private String productTitle;

    private String payMethod;

    private String prepayId;

    private String transactionId;

    private Date prepayTime;

    private Date payTime;

    /** 商品总价 */
    private Long productPrice;

    /** 订单金额(实付) */
    private Long orderPrice;

    private Long freight;

    /**
     * Boolean wrapper: null means the value was not set, which is distinct from false.
     */
    private Boolean isDiscounted;

    private Long discountedPrice;

    private Long changeDownPrice;

    private String customerNotes;

    private String merchantNotes;

    /** 收货地址 json (AddressInfo) */
    private String addressinfo;

    /** 配送信息 json */
    private String deliveryInfo;

    /** 券码信息 json */
    private String couponCodeInfo;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
