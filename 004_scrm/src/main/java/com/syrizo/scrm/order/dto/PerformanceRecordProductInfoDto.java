/*
 * Product id, SKU id and title as stored on a performance record.
 */
package com.syrizo.scrm.order.dto;

import lombok.Data;

/**
 * 业绩记录里的商品信息
 */
@Data
public class PerformanceRecordProductInfoDto {
    private String productId;
    private String skuId;
    private String title;
}
