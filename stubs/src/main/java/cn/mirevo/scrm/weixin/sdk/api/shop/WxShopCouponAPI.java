/* Stand-in for the WeChat mini-shop SDK (outside code): the shop's coupon API, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponUpdateStatusReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponGetUserListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponCreateReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CouponGetUserListResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CouponCreateResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponGetListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.CouponGetReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CouponGetListResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CouponGetResp;

import org.springframework.stereotype.Component;

@Component
public class WxShopCouponAPI extends WxShopBaseAPI {

    /** A page of coupons, filtered by status and a create time window. */
    public CouponGetListResp getCouponList(String accessToken, CouponGetListReq req) {
        return post("/product/coupon/get_list", accessToken, req, CouponGetListResp.class);
    }

    /** One coupon by id. */
    public CouponGetResp getCoupon(String accessToken, CouponGetReq req) {
        return post("/product/coupon/get", accessToken, req, CouponGetResp.class);
    }

    /** Creates a coupon; the answer's errCode tells the outcome. */
    public CouponCreateResp createCoupon(String accessToken, CouponCreateReq req) {
        return call("/product/coupon/create", accessToken, req, CouponCreateResp.class);
    }

    /** Updates a coupon not yet in effect; the answer's errCode tells the outcome. */
    public CouponCreateResp updateCoupon(String accessToken, CouponCreateReq req) {
        return call("/product/coupon/update", accessToken, req, CouponCreateResp.class);
    }

    /** Changes a coupon's status; the answer's errCode tells the outcome. */
    public ErrorCode updateCouponStatus(String accessToken, CouponUpdateStatusReq req) {
        return call("/product/coupon/update_status", accessToken, req, ErrorCode.class);
    }

    /** The coupons a user holds; an error answer throws. */
    public CouponGetUserListResp getCouponUserList(String accessToken, CouponGetUserListReq req) {
        return post("/product/coupon/get_user_coupon_list", accessToken, req, CouponGetUserListResp.class);
    }
}
