/* Stand-in for the WeChat mini-shop SDK (outside code): how a coupon is promoted. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon;

import lombok.Data;

@Data
public class PromoteInfo {
    private String promoteType;
    private String customizeChannel;
}
