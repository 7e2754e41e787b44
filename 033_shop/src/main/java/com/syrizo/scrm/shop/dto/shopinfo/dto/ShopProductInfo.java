/*
 * Carries a shop's counts of products currently on sale and products waiting to be listed.
 */
package com.syrizo.scrm.shop.dto.shopinfo.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ShopProductInfo {
    // 在售商品数量
    private Integer onSaleCount;
    // 待上架商品数量
    private Integer waitListCount;
}
