/* Stand-in for the WeChat mini-shop SDK (outside code): answer of a page of coupons. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon.CouponDto;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CouponGetListResp extends WxShopBaseResp {
    private List<CouponDto> coupons;
    private Integer totalNum;
}
