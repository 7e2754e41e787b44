/*
 * Request that names one product by either id. It is passed whole to
 * ShopSpuMapper.queryByProductIdReq, whose statement reads productId and outProductId as
 * properties. validate guards the case where both ids are blank.
 */
package com.syrizo.scrm.dal.shop.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 按商品 id 或外部商品 id 指定一个商品
 */
@Data
public class SpuProductIdReq {
    private String productId;
    private String outProductId;

    /**
     * Throws IllegalArgumentException unless at least one id has a non-whitespace character. For
     * example, productId "  " with outProductId null fails, while productId null with outProductId
     * "A1" passes.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(productId) || StringUtils.isNotBlank(outProductId), "productId和outProductId不能同时为空");
    }
}
