/*
 * Contract for coupon operations: listing coupons, creating or updating one, changing status,
 * listing a customer's coupons, and handling coupon retrieval for a meeting relation within a
 * given corp id.
 */
package com.syrizo.scrm.coupon.service;

import com.syrizo.scrm.coupon.req.CouponCreateOrUpdateReq;
import com.syrizo.scrm.coupon.req.CouponListReq;
import com.syrizo.scrm.coupon.req.CouponUpdateStatusReq;
import com.syrizo.scrm.coupon.req.CustomerCouponReq;
import com.syrizo.scrm.coupon.resp.CouponListResp;
import com.syrizo.scrm.coupon.resp.CustomerCouponResp;

import java.util.List;

public interface CouponService {

     List<CouponListResp> list(CouponListReq req);

     void couponCreateOrUpdate(CouponCreateOrUpdateReq req);

     void updateStatus(CouponUpdateStatusReq req);

     List<CustomerCouponResp> customerCouponList(CustomerCouponReq req);

    void handleMeetingCouponGet(Long relId, String corpId);
}
