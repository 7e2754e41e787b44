/*
 * One category level of a product; validate requires only catId, so level and name are optional.
 */
package com.syrizo.scrm.shop.dto.spu.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 商品的一级类目（level 1~3）
 */
@Data
public class CategoryLevelDto {
    private Long catId;
    private Integer level;
    private String name;

    public void validate() {
        Preconditions.checkArgument(catId != null, "catId不能为空");
    }
}
