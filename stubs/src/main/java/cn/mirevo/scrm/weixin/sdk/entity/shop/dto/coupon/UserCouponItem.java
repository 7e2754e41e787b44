/* Stand-in for the WeChat mini-shop SDK (outside code): one coupon held by a user. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon;

import lombok.Data;

@Data
public class UserCouponItem {
    private Long userCouponId;
    private Long couponId;
    private Integer status;
    private Long startTime;
    private Long endTime;
}
