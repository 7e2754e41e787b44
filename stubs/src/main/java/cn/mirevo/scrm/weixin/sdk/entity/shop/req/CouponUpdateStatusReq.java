/* Stand-in for the WeChat mini-shop SDK (outside code): request to change a coupon status. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class CouponUpdateStatusReq {
    private Long couponId;
    private Integer status;
}
