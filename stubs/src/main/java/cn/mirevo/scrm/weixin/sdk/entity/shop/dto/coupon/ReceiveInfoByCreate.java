/* Stand-in for the WeChat mini-shop SDK (outside code): coupon issuing window sent when creating a coupon (times in seconds). */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.coupon;

import lombok.Data;

@Data
public class ReceiveInfoByCreate {
    private Long startTime;
    private Long endTime;
    private Integer limitNumOnePerson;
    private Integer totalNum;
}
