/*
 * Declares the mini-store coupon operations: listing, creating or updating, changing status, and
 * listing a user's coupons.
 */
package com.syrizo.scrm.shop.service;

import com.syrizo.scrm.coupon.req.CouponUpdateStatusReq;
import com.syrizo.scrm.coupon.req.CouponCreateOrUpdateReq;
import com.syrizo.scrm.coupon.req.CouponListReq;
import com.syrizo.scrm.coupon.resp.CouponListResp;
import com.syrizo.scrm.shop.dto.coupon.GetUserCouponListReqDto;
import com.syrizo.scrm.shop.dto.coupon.UserCouponListResp;
import java.util.List;

/**
 * 小商店优惠券服务
 */
public interface ShopCouponService {

    List<CouponListResp> list(CouponListReq dto);

    void createOrUpdate(CouponCreateOrUpdateReq dto);

    void updateStatus(com.syrizo.scrm.coupon.req.CouponUpdateStatusReq dto);

    /**
     * Has its own request and response types, separate from the coupon list used by list.
     */
    List<UserCouponListResp> getUserCouponList(GetUserCouponListReqDto dto);
}
