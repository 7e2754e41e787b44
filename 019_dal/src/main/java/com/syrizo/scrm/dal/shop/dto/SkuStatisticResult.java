/*
 * Row shape returned by ShopSkuMapper.statisticByProductIds, pairing one productId with one
 * stockNum value.
 */
package com.syrizo.scrm.dal.shop.dto;

import lombok.Data;

/**
 * 一个商品下所有 sku 的库存合计
 */
@Data
public class SkuStatisticResult {
    private String productId;
    private Long stockNum;
}
