package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.entity.ShopSpu;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ShopSpuMapper extends Mapper<ShopSpu> {
    List<ShopSpu> selectByProductIds(@Param("productIds") Collection<String> productIds);

    ShopSpu queryByProductId(@Param("productId") String productId);
}
