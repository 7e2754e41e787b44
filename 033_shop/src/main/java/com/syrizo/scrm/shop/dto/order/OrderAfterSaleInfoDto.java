/*
 * Lombok data object describing one after-sale order line with product details, price, count,
 * integer status and reason codes, and createTime as text.
 */
package com.syrizo.scrm.shop.dto.order;

import com.syrizo.scrm.shop.dto.AttrItem;

import java.util.List;

import lombok.Data;

@Data
public class OrderAfterSaleInfoDto {

    private String afterSaleOrderId;
    private String productName;
    private List<AttrItem> productAttrs;
    private Long productPrice;
    private Integer productCount;
    private Integer afterSaleStatus;
    private Integer afterSaleReason;
    private String createTime;
    private String productFirstImg;
}
