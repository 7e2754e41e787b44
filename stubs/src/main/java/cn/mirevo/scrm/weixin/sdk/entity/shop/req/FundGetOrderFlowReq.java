/* Stand-in for the WeChat mini-shop SDK (outside code): request of one order's fund flow. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class FundGetOrderFlowReq {
    private Long orderId;
}
