/*
 * Response body for one order's detail view: it groups the buyer, the order's base data, its
 * product lines, its after-sale records and its price breakdown, with Lombok generating accessors.
 */
package com.syrizo.scrm.shop.dto.order;

import com.syrizo.scrm.order.dto.PriceInfoDto;

import lombok.Data;

import java.util.List;

@Data
public class OrderDetailRespDto {
    private CustomerInfoDto customerInfo;
    private OrderBaseInfoDto baseInfo;
    private List<OrderProductInfoDto> productInfo;
    private List<OrderAfterSaleInfoDto> afterSaleInfo;
    private PriceInfoDto priceInfo;

}
