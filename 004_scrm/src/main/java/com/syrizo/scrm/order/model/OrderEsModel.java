/*
 * Order document in the search index, keyed by orderId. It holds millisecond timestamps, the
 * buyer's openId and appId, the customer number, and nested order detail, after-sale detail and
 * extra info.
 */
package com.syrizo.scrm.order.model;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.AfterSaleDetail;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.OrderDetailDto;

import lombok.Data;

/**
 * 订单在 ES 订单索引里的文档
 */
@Data
public class OrderEsModel {
    private String orderId;
    private Integer status;
    /** 毫秒时间戳 */
    private Long createTime;
    /** 毫秒时间戳 */
    private Long updateTime;
    private String openId;
    private String appId;
    /** 客户中心的客户编号 */
    private String customerNum;
    private OrderDetailDto orderDetail;
    private AfterSaleDetail afterSaleDetail;
    private ExtInfo extInfo;
}
