/*
 * Request for one product's details; validate throws IllegalArgumentException when productId is
 * blank.
 */
package com.syrizo.scrm.goods.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 商品详情
 */
@Data
public class SpuDetailReq {
    private String productId;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(productId), "productId不能为空");
    }
}
