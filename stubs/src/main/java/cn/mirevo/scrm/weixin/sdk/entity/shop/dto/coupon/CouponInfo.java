/* Stand-in for the WeChat mini-shop SDK (outside code): a coupon's settings. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.ValidInfo;
import com.syrizo.scrm.order.dto.ExtInfo;
import lombok.Data;

@Data
public class CouponInfo {
    private String name;
    private PromoteInfo promoteInfo;
    private DiscountInfo discountInfo;
    private ReceiveInfo receiveInfo;
    private ValidInfo validInfo;
    private ExtInfo extInfo;
}
