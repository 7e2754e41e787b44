/* Stand-in for the WeChat mini-shop SDK (outside code): request for one order. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class OrderDetailReq {
    private Long orderId;
}
