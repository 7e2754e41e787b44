/* Stand-in for the WeChat mini-shop SDK (outside code): request to create or update a coupon. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.ValidInfoByCreate;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.DiscountInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.ExtInfoByCreate;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.PromoteInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.ReceiveInfoByCreate;
import lombok.Data;

@Data
public class CouponCreateReq {
    private Long couponId;
    private Integer type;
    private String name;
    private DiscountInfo discountInfo;
    private ExtInfoByCreate extInfo;
    private PromoteInfo promoteInfo;
    private ReceiveInfoByCreate receiveInfo;
    private ValidInfoByCreate validInfo;
}
