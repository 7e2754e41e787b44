/* Stand-in for the WeChat mini-shop SDK (outside code): request to change the merchant note of an order. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class OrderChangeNoteReq {
    private Long orderId;
    private String merchantNotes;
}
