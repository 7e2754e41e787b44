/* Stand-in for the WeChat mini-shop SDK (outside code): request for the coupons a user holds. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class CouponGetUserListReq {
    private String openId;
    private Integer status;
    private Integer pageSize;
    private Integer offset;
}
