/* Stand-in for the WeChat mini-shop SDK (outside code): request to reject an after-sale refund. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class AfterSaleRejectRefundReq {
    private Long orderId;
    private String rejectReason;
}
