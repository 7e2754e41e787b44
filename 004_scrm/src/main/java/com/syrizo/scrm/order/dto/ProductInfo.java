/*
 * One product line in an order, mapped by Jackson. @JsonProperty renames each key in both
 * directions, so only the snake_case key is read, and that same key is written back.
 */
package com.syrizo.scrm.order.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.syrizo.scrm.shop.dto.AttrItem;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

@Data
@ToString
@EqualsAndHashCode
public class ProductInfo {
    @JsonProperty("product_id")
    private String productId;

    @JsonProperty("sku_id")
    private String skuId;

    @JsonProperty("thumb_img")
    private String thumbImg;

    /**
     * sku数量
     */
    @JsonProperty("sku_cnt")
    private Long skuCnt;

    /**
     * 商品总件数,会包括多个sku
     */
    @JsonProperty("product_cnt")
    private Long productCnt;

    /**
     * 产品整体处于售后状态的sku数量
     */
    @JsonProperty("on_aftersale_sku_cnt")
    private Integer onAfterSaleSkuCnt;

    /**
     * The explicit name is the same as the field name, so it changes nothing but keeps the mapping
     * uniform.
     */
    @JsonProperty("title")
    private String title;

    /**
     * 商品处于完结售后状态的sku数量
     */
    @JsonProperty("finish_aftersale_sku_cnt")
    private Integer finishAfterSaleSkuCnt;

    /**
     * 该skuId下商品的价格，单位为分
     */
    @JsonProperty("sale_price")
    private Long salePrice;

    /**
     * Stays null when sku_attrs is absent from the input.
     */
    @JsonProperty(value = "sku_attrs")
    private List<AttrItem> skuAttrs;
}
