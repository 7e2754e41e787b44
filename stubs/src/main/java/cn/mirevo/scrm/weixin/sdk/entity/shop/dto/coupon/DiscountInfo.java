/* Stand-in for the WeChat mini-shop SDK (outside code): a coupon's discount. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon;

import lombok.Data;

@Data
public class DiscountInfo {
    private Long discountNum;
    private Long discountFee;
    private DiscountCondition discountCondition;
}
