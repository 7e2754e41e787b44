/*
 * Carries a shop's pending order counts: awaiting payment, awaiting delivery, and in after-sale
 * handling.
 */
package com.syrizo.scrm.shop.dto.shopinfo.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ShopUnDeal {
    // 待支付数量
    private Integer waitPayCount;
    // 待发货数量
    private Integer waitDeliveryCount;
    // 售后订单数量
    private Integer afterSaleCount;
}
