/* Stand-in for the WeChat mini-shop SDK (outside code): how a coupon is received, as the shop answers it. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon;

import lombok.Data;

@Data
public class ReceiveInfo {
    /** yyyy-MM-dd HH:mm:ss */
    private String startTime;
    private String endTime;
    private Integer totalNum;
    private Integer limitNumOnePerson;
}
