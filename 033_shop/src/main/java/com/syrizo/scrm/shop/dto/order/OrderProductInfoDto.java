/*
 * One product line inside an order, shared by the list and detail responses: name, chosen
 * attributes, unit price, count, first image and after-sale status.
 */
package com.syrizo.scrm.shop.dto.order;

import com.syrizo.scrm.shop.dto.AttrItem;

import lombok.Data;

import java.util.List;

@Data
public class OrderProductInfoDto {
    /**
     * 	商品名称	
     */
    private String productName;
    /**
     * 	商品属性	
     */
    private List<AttrItem> productAttrs;

    /**
     * 商品单价
     */
    private Long productPrice;
    private Integer productCount;

    /**
     * 商品首图
     */
    private String productFirstImg;
    private Integer afterSaleStatus;

}
