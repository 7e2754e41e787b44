/* Stand-in for the WeChat mini-shop SDK (outside code): one after-sale order id of an order. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import lombok.Data;

@Data
public class AfterSaleOrderListItem {
    private Long afterSaleOrderId;
}
