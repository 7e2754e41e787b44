/*
 * Freight template id and weight of a product, both boxed longs.
 */
package com.syrizo.scrm.shop.dto.spu.dto;

import lombok.Data;

/**
 * 商品运费模板信息
 */
@Data
public class ExpressInfo {
    private Long templateId;
    private Long weight;
}
