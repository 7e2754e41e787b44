/* Stand-in for the WeChat mini-shop SDK (outside code): extra coupon information sent when creating a coupon. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon;

import lombok.Data;

@Data
public class ExtInfoByCreate {
    private String notes;
    private Long validTime;
    private Long invalidTime;
    private Long jumpProductId;
}
