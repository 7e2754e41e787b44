/* Stand-in for the WeChat mini-shop SDK (outside code): the condition of a coupon's discount. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon;

import java.util.List;
import lombok.Data;

@Data
public class DiscountCondition {
    private Long productCnt;
    private Long productPrice;
    private List<Long> productIds;
}
