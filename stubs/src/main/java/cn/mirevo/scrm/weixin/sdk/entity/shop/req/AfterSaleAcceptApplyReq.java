/* Stand-in for the WeChat mini-shop SDK (outside code): request to accept an after-sale application. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class AfterSaleAcceptApplyReq {
    private Long orderId;
    private Long addressId;
}
