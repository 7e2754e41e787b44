/*
 * Holds an order's detail payload: a product list plus pay, price, delivery, coupon and
 * coupon-code sections, each bound from snake_case JSON keys as well as field names.
 */
package com.syrizo.scrm.order.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.syrizo.scrm.shop.dto.spu.dto.CouponCodeInfo;
import lombok.Data;

import java.util.List;

@Data
public class OrderDetailDto {
    @JsonAlias({"product_infos"})
    private List<ProductInfo> productInfos;

    @JsonAlias({"pay_info"})
    private PayInfoDto payInfo;

    @JsonAlias({"price_info"})
    private PriceInfoDto priceInfo;

    /**
     * Unlike its siblings the field name ends in Dto, so Lombok generates getDeliveryInfoDto and
     * setDeliveryInfoDto.
     */
    @JsonAlias({"delivery_info"})
    private DeliveryInfoDto deliveryInfoDto;

    @JsonAlias({"coupon_info"})
    private CouponInfoDto couponInfo;

    @JsonAlias({"couponcode_info"})
    private CouponCodeInfo couponCodeInfo;
}
