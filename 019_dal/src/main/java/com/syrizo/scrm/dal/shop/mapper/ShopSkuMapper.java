package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.entity.ShopSku;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ShopSkuMapper extends Mapper<ShopSku> {
    ShopSku selectByProductId(@Param("productId") String productId);
}
