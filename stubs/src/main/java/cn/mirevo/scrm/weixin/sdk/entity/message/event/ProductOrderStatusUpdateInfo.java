/* Stand-in for the WeChat mini-program SDK (outside code): the order part of a shop order-status event. */
package cn.mirevo.scrm.weixin.sdk.entity.message.event;

import lombok.Data;

@Data
public class ProductOrderStatusUpdateInfo {
    private Long orderId;
    private Integer status;
}
