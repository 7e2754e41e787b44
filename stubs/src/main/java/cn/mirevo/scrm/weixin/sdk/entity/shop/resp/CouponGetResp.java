/* Stand-in for the WeChat mini-shop SDK (outside code): answer of one coupon. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.CouponDto;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CouponGetResp extends WxShopBaseResp {
    private CouponDto coupon;
}
