/* Stand-in for the WeChat mini-program SDK (outside code): the shop order-status event pushed to the component. */
package cn.mirevo.scrm.weixin.sdk.entity.message.event;

import lombok.Data;

@Data
public class ProductOrderStatusEvent {
    private String toUserName;
    private String fromUserName;
    private Long createTime;
    private String msgType;
    private String event;
    private ProductOrderStatusUpdateInfo productOrderStatusUpdate;
}
