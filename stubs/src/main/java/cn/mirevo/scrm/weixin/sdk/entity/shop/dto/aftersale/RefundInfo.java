/* Stand-in for the WeChat mini-shop SDK (outside code): the refund of an after-sale order. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale;

import lombok.Data;

@Data
public class RefundInfo {
    /** in cents */
    private Long amount;
}
