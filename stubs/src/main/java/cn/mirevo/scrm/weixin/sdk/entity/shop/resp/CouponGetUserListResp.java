/* Stand-in for the WeChat mini-shop SDK (outside code): coupons a user holds. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.UserCouponItem;
import java.util.List;
import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class CouponGetUserListResp extends ErrorCode {
    private List<UserCouponItem> userCouponList;
    private Integer totalNum;
}
