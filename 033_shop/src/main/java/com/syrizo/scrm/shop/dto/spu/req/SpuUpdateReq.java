/*
 * equals and hashCode include the inherited SpuAddReq fields as well as productId.
 */
package com.syrizo.scrm.shop.dto.spu.req;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 修改商品：新增商品的字段加上 productId
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SpuUpdateReq extends SpuAddReq {
    private String productId;

}
