/*
 * Mapper for coupon-product links. It inserts links in batches, deletes them by product, and
 * resolves either side from the other within a bizId.
 */
package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.entity.ShopCouponProduct;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * tk.mybatis Mapper<ShopCouponProduct> adds generic CRUD by entity and primary key.
 */
public interface ShopCouponProductMapper extends Mapper<ShopCouponProduct> {
    /**
     * The full list goes into one call, which returns the affected row count.
     */
    int batchInsert(@Param("list") List<ShopCouponProduct> list);

    /** 删除商户下这些商品的优惠券关联 */
    int deleteByProductIds(@Param("productIds") Collection<String> productIds, @Param("bizId") Long bizId, @Param("couponId") String couponId);

    /** 这些商品关联的优惠券id */
    List<String> selectCouponIdsByProductIds(@Param("bizId") Long bizId, @Param("productIds") List<String> productIds);

    /** 优惠券关联的商品id */
    List<String> selectProductIdsByCouponId(@Param("bizId") Long bizId, @Param("couponId") String couponId);

    /** 关联了这些商品的券 */
    List<ShopCouponProduct> selectCouponByProductIds(@Param("bizId") Long bizId, @Param("productIds") Collection<String> productIds);
}
