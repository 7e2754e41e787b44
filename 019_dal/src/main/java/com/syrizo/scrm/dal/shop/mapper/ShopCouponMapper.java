/*
 * Mapper for shop_coupon. It reads coupons for a bizId by couponIds, by batch number or through a
 * paged filter object, and writes them in batches. batchInsert and batchUpdateByCouponId each take
 * a whole list, so a sync can write many coupons in one mapper call.
 */
package com.syrizo.scrm.dal.shop.mapper;

import com.syrizo.scrm.dal.shop.dto.coupon.CouponListQueryParams;
import com.syrizo.scrm.dal.shop.entity.ShopCoupon;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * tk.mybatis Mapper<ShopCoupon> adds generic CRUD by entity and primary key.
 */
public interface ShopCouponMapper extends Mapper<ShopCoupon> {
    /** 商户下这些couponId的优惠券 */
    List<ShopCoupon> selectByCouponIds(@Param("bizId") Long bizId, @Param("couponIds") Collection<String> couponIds,
            @Param("isDeleted") Integer isDeleted);

    /**
     * The whole list goes into one call, which returns the affected row count.
     */
    int batchInsert(@Param("list") List<ShopCoupon> list);

    /** 按bizId+couponId批量更新非空字段 */
    int batchUpdateByCouponId(@Param("list") List<ShopCoupon> list);

    /** 百家云优惠券批次号对应的优惠券 */
    ShopCoupon queryCouponByBjyCouponNo(@Param("bizId") Long bizId, @Param("couponButchNo") String couponButchNo);

    /** 按条件分页查优惠券, 新的在前 */
    List<ShopCoupon> selectListByParams(CouponListQueryParams params);

    /**
     * 商户下这些券中、有批次号、适用于该场景、到 now 还没过期(未删除)的券
     */
    List<ShopCoupon> selectByIdsAndHadButchNo(@Param("bizId") Long bizId, @Param("couponIds") Collection<String> couponIds,
            @Param("usageScenario") Integer usageScenario, @Param("now") Date now);
}
