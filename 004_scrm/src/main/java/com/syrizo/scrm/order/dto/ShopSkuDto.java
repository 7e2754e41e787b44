/*
 * Extends the shop SKU entity with an amount, a title, a list of coupon ids and the SPU's first
 * head image.
 */
package com.syrizo.scrm.order.dto;

import com.syrizo.scrm.dal.shop.entity.ShopSku;

import java.util.List;

import lombok.Data;

@Data
public class ShopSkuDto extends ShopSku {
    private Integer amount;
    private String title;
    private List<String> couponIds;
    private String spuFirstHeadImg;
}
