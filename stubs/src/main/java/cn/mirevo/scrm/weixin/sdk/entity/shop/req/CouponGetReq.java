/* Stand-in for the WeChat mini-shop SDK (outside code): request of one coupon. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class CouponGetReq {
    private Long couponId;
}
